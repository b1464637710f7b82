// Stand-in for Minecraft's client player (class_746, ClientPlayerEntity), not the game.
package net.minecraft;

public class class_746 {
    public int field_7520;
    private final class_3469 statHandler = new class_3469();

    public class_3469 method_3143() {
        return statHandler;
    }
}
