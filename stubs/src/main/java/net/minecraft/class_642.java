// Stand-in for Minecraft's server entry (class_642, ServerInfo), not the game.
package net.minecraft;

public class class_642 {
    public String field_3761;
    public class_2561 field_3753;

    public class_642(String address, class_2561 playerCountLabel) {
        this.field_3761 = address;
        this.field_3753 = playerCountLabel;
    }
}
