// Stand-in for Minecraft's client (class_310, MinecraftClient), not the game: the state the mod reads and the client thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_1937 field_1687;
    public class_746 field_1724;
    public class_634 networkHandler;
    public class_642 currentServerEntry;
    public boolean singleplayer;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_642 method_1558() {
        return currentServerEntry;
    }

    public boolean method_1542() {
        return singleplayer;
    }

    public String method_1515() {
        return "1.21.10";
    }

    /** Exécute la tâche sur le thread client, au prochain tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Le thread client : 20 ticks par seconde, d'abord les tâches en attente, puis END_CLIENT_TICK. */
    public void run() {
        while (true) {
            try {
                for (Runnable task; (task = tasks.poll()) != null; ) {
                    task.run();
                }
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
