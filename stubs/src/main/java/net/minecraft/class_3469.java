// Stand-in for Minecraft's stat handler (class_3469, StatHandler), not the game.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_3469 {
    public final Map<class_3445<?>, Integer> stats = new ConcurrentHashMap<>();

    public int method_15025(class_3445<?> stat) {
        return stats.getOrDefault(stat, 0);
    }
}
