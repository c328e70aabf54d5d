/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

/** A texture made from an image; upload() has no GPU to go to. */
public class DynamicTexture {

    private final Supplier<String> label;
    private final NativeImage image;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label;
        this.image = image;
    }

    public void upload() {
    }

    public String getLabel() {
        return label.get();
    }

    public NativeImage getPixels() {
        return image;
    }
}
