// Stand-in for Minecraft's statistics packet (class_2617, StatisticsS2CPacket), not the game.
package net.minecraft;

import java.util.Map;

public record class_2617(Map<class_3445<?>, Integer> stats) {
}
