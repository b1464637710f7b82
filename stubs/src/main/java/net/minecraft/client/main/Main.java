// Stand-in for the Minecraft client program (the host, not the game): it starts the mods through the loader,
// ticks the client and plays the server's part for each typed line.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.Loader;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2617;
import net.minecraft.class_2799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3468;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class Main {
    private static final class_310 CLIENT = class_310.method_1551();
    private static final CommandDispatcher<FabricClientCommandSource> COMMANDS = new CommandDispatcher<>();
    private static int serverDeaths;

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            type(line);
        }
        System.exit(0);
    }

    /** Lance les mods par le loader, enregistre les commandes client et démarre le thread client. */
    public static void start() throws Exception {
        Loader.launch();
        ClientCommandRegistrationCallback.EVENT.invoker().register(COMMANDS, new class_7157());
        Thread clientThread = new Thread(CLIENT::run, "Render thread");
        clientThread.setDaemon(true);
        clientThread.start();
    }

    /** Applique une ligne tapée sur le thread client et attend qu'elle soit faite. */
    public static void type(String line) {
        CompletableFuture.runAsync(() -> {
            try {
                apply(line.trim().split(" +", 3));
            } catch (RuntimeException e) {
                System.out.println("Ligne refusée (" + line + ") : " + e);
            }
        }, CLIENT::execute).join();
    }

    private static void apply(String[] words) {
        switch (words[0]) {
            case "join" -> join(new class_642(words[1], words.length > 2 ? class_2561.method_43470(words[2]) : null));
            case "solo" -> join(null);
            case "players" -> CLIENT.method_1562().players = Collections.nCopies(Integer.parseInt(words[1]), "Joueur");
            case "dimension" -> {
                String[] id = words[1].split(":", 2);
                CLIENT.field_1687.dimension = new class_5321<>(class_2960.method_60655(id[0], id[1]));
            }
            case "level" -> CLIENT.field_1724.field_7520 = Integer.parseInt(words[1]);
            case "deaths" -> serverDeaths = Integer.parseInt(words[1]);
            case "presence" -> {
                class_9129 buf = new class_9129();
                buf.method_10814(words[1]);
                ClientPlayNetworking.receive(class_2960.method_60655("wreg", "presence_check"), buf);
            }
            case "leave" -> {
                class_634 handler = CLIENT.method_1562();
                CLIENT.field_1687 = null;
                CLIENT.field_1724 = null;
                CLIENT.networkHandler = null;
                CLIENT.currentServerEntry = null;
                CLIENT.singleplayer = false;
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, CLIENT);
            }
            default -> {
                if (!words[0].startsWith("/")) {
                    throw new IllegalArgumentException("ligne inconnue");
                }
                COMMANDS.execute(String.join(" ", words).substring(1),
                        message -> System.out.println("[Chat] " + message.getString().replaceAll("§.", "")));
            }
        }
    }

    /** Entre dans l'Overworld, sur un serveur ou en solo (server == null), puis JOIN. */
    private static void join(class_642 server) {
        CLIENT.field_1687 = new class_1937(new class_5321<>(class_2960.method_60655("minecraft", "overworld")));
        CLIENT.field_1724 = new class_746();
        CLIENT.networkHandler = new class_634(Main::toServer);
        CLIENT.currentServerEntry = server;
        CLIENT.singleplayer = server == null;
        // Passes null where Fabric API gives JOIN listeners a PacketSender.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(CLIENT.method_1562(), null, CLIENT);
    }

    /** Le serveur reçoit un paquet du client : un payload est décodé par son codec enregistré. */
    private static void toServer(Object packet) {
        // The server's part is played inside this process. A payload goes through its registered
        // C2S codec and is decoded back, where the game would send it over the connection. A
        // class_2799 packet is answered with a statistics packet carrying the typed deaths count.
        if (packet instanceof class_8710 payload) {
            class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().codec(payload.method_56479().id());
            class_9129 buf = new class_9129();
            codec.encode(buf, payload);
            packet = codec.decode(buf);
        }
        System.out.println("[Serveur] Reçu : " + packet);
        if (packet instanceof class_2799) {
            CLIENT.execute(Main::sendStatistics);
        }
    }

    private static void sendStatistics() {
        CLIENT.method_1562().method_11129(new class_2617(
                Map.of(class_3468.field_15419.method_14956(class_3468.field_15421), serverDeaths)));
    }
}
