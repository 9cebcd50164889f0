/*
 * The setup and clear actions, and blur and mipmap, are dropped here; Minecraft's shards keep them
 * and apply them.
 */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's RenderStateShard: a named piece of render state; only the texture is kept. */
public class RenderStateShard {
    protected static final RenderStateShard POSITION_TEX_SHADER = new RenderStateShard("position_tex_shader", () -> {}, () -> {});
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency", () -> {}, () -> {});
    protected static final RenderStateShard NO_DEPTH_TEST = new RenderStateShard("no_depth_test", () -> {}, () -> {});
    protected static final RenderStateShard NO_CULL = new RenderStateShard("no_cull", () -> {}, () -> {});
    protected static final RenderStateShard COLOR_WRITE = new RenderStateShard("color_write", () -> {}, () -> {});

    protected final String name;

    protected RenderStateShard(String name, Runnable setup, Runnable clear) {
        this.name = name;
    }

    public static class TextureStateShard extends RenderStateShard {
        final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture", () -> {}, () -> {});
            this.texture = texture;
        }
    }
}
