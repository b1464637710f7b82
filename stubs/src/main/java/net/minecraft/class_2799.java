// Stand-in for Minecraft's client status packet (class_2799, ClientStatusC2SPacket), not the game.
package net.minecraft;

public record class_2799(class_2800 mode) {
    public enum class_2800 {
        field_12775 // REQUEST_STATS
    }
}
