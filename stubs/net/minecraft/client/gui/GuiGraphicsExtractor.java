/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws nothing: it keeps the text drawn in the current frame with its on-screen position (the
 * pose's scale applied), so the host and tests can read what a screen shows.
 */
public class GuiGraphicsExtractor {

    /** A text drawn at (x, y), width pixels wide. */
    public record DrawnText(int x, int y, int width, String text) {}

    private final List<DrawnText> texts = new ArrayList<>();
    private final Pose pose = new Pose();

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        texts.add(new DrawnText(Math.round(x * pose.scaleX), Math.round(y * pose.scaleY),
                Math.round(font.width(text) * pose.scaleX), text));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public Pose pose() {
        return pose;
    }

    public List<DrawnText> texts() {
        return texts;
    }

    /** The current scale, with a stack for push and pop. */
    public static final class Pose {
        private final Deque<float[]> saved = new ArrayDeque<>();
        private float scaleX = 1.0F;
        private float scaleY = 1.0F;

        public void pushMatrix() {
            saved.push(new float[] {scaleX, scaleY});
        }

        public void popMatrix() {
            float[] top = saved.pop();
            scaleX = top[0];
            scaleY = top[1];
        }

        public void scale(float x, float y) {
            scaleX *= x;
            scaleY *= y;
        }
    }
}
