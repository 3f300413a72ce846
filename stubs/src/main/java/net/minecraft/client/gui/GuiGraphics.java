// Stand-in for Minecraft's GuiGraphics (see README): a renderer is not rebuilt. Each text, tooltip,
// sprite and texture blit is kept as a record; fills, lines, outlines and scissor are ignored.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    public record Drawn(String what, String text, int x, int y, int colour) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public List<Drawn> drawn() {
        return drawn;
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int colour) {
    }

    public void hLine(int x1, int x2, int y, int colour) {
    }

    public void renderOutline(int x, int y, int width, int height, int colour) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public int drawString(Font font, String text, int x, int y, int colour, boolean dropShadow) {
        drawn.add(new Drawn("text", text, x, y, colour));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int colour, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, colour, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) {
        drawString(font, text, x - font.width(text) / 2, y, colour, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int colour) {
        drawCenteredString(font, text.getString(), x, y, colour);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        drawn.add(new Drawn("tooltip", text.getString(), x, y, 0xFFFFFF));
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        // The lines become a single record joined by " | ", whereas Minecraft draws them as
        // separate lines of one tooltip.
        drawn.add(new Drawn("tooltip", lines.stream().map(Component::getString).collect(Collectors.joining(" | ")), x, y, 0xFFFFFF));
    }

    /**
     * Only the texture and position are kept, and u, v and the sizes are dropped; Minecraft draws
     * that region of the texture.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add(new Drawn("texture", texture.toString(), x, y, 0xFFFFFF));
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        drawn.add(new Drawn("sprite", sprite.toString(), x, y, 0xFFFFFF));
    }
}
