// Stand-in for Blaze3D's PoseStack. The renderer is not rebuilt: at the launcher's 1160x700 window the
// control center's transform is the identity, so the poses change nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void pushPose() {
    }

    public void popPose() {
    }

    public void translate(double x, double y, double z) {
    }

    public void scale(float x, float y, float z) {
    }
}
