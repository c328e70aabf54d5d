/* Plain stand-in for Minecraft (no registry serves it): only what Carmona and the host use. */
package com.mojang.blaze3d.pipeline;

/** Names a way of drawing; nothing is drawn here. */
public record RenderPipeline(String name) {
}
