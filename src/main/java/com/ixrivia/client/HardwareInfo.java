/*
 * Holds the OpenGL renderer, vendor and version strings in shared volatile fields that default to
 * "Unknown". A null or blank query result keeps the previous value.
 */
package com.ixrivia.client;

import org.lwjgl.opengl.GL11;

public final class HardwareInfo {
    private static volatile String renderer = "Unknown";
    private static volatile String vendor = "Unknown";
    private static volatile String version = "Unknown";
    private HardwareInfo() {}
    public static void captureFromRenderThread() {
        // Any throwable is swallowed, and fields already set before the failure stay set.
        try {
            String r = GL11.glGetString(GL11.GL_RENDERER), v = GL11.glGetString(GL11.GL_VENDOR), ver = GL11.glGetString(GL11.GL_VERSION);
            if (r != null && !r.isBlank()) renderer = r;
            if (v != null && !v.isBlank()) vendor = v;
            if (ver != null && !ver.isBlank()) version = ver;
        } catch (Throwable ignored) {}
    }
    public static String renderer() { return renderer; }
    public static String vendor() { return vendor; }
    public static String version() { return version; }
}
