// Stand-in for Minecraft's world (class_1937, World), not the game: only its dimension.
package net.minecraft;

public class class_1937 {
    public class_5321<class_1937> dimension;

    public class_1937(class_5321<class_1937> dimension) {
        this.dimension = dimension;
    }

    public class_5321<class_1937> method_27983() {
        return dimension;
    }
}
