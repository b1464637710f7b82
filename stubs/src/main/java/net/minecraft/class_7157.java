// Stand-in for Minecraft's command registry access (class_7157, CommandRegistryAccess), not the game.
package net.minecraft;

public class class_7157 {
}
