// Stand-in for Minecraft's GuiGraphics. The renderer is not rebuilt: fills are dropped and the text a
// screen draws is recorded with its position, so it can be printed or checked.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public record Text(int x, int y, String text) {}

    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();

    public PoseStack pose() {
        return pose;
    }

    public List<Text> texts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        String value = text.getString();
        texts.add(new Text(x, y, value));
        return x + font.width(value);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text.getString()) / 2, y, color, true);
    }
}
