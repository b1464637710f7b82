// Stand-in for Minecraft's client network handler (class_634, ClientPlayNetworkHandler), not the game.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.loader.Loader;

public class class_634 {
    private final Consumer<Object> server;
    public Collection<String> players = List.of("Joueur");

    /** @param server reçoit chaque paquet que le client envoie au serveur */
    public class_634(Consumer<Object> server) {
        this.server = server;
    }

    public Collection<String> method_2880() {
        return players;
    }

    public void method_52787(Object packet) {
        server.accept(packet);
    }

    /** Paquet de statistiques : les stats vont au joueur, puis les injections TAIL des mixins s'exécutent. */
    public void method_11129(class_2617 packet) {
        class_310.method_1551().field_1724.method_3143().stats.putAll(packet.stats());
        Loader.tail("method_11129", packet);
    }
}
