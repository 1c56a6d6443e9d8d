// Stand-in for Blaze3D's InputConstants: key kinds and GLFW key codes (F1 is 290).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_F1 = 290;
    public static final int KEY_F8 = KEY_F1 + 7;

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    private InputConstants() {
    }
}
