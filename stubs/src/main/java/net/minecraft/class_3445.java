// Stand-in for Minecraft's stat (class_3445, Stat), not the game.
package net.minecraft;

public record class_3445<T>(class_3448<T> type, T value) {
}
