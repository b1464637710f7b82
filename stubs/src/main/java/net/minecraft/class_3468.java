// Stand-in for Minecraft's stats (class_3468, Stats), not the game: the custom stat type and the deaths stat.
package net.minecraft;

public final class class_3468 {
    public static final class_3448<class_2960> field_15419 = new class_3448<>();
    public static final class_2960 field_15421 = class_2960.method_60655("minecraft", "deaths");
}
