/*
 * Supplies the render type used to draw a sub-level's capture texture, one per texture. Callers go
 * through of, which routes every request through a memoized factory, so the composite state for a
 * given texture is built on its first request and the same instance comes back for each later
 * request with an equal location.
 */
package com.ralvoro;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * A {@link RenderType} for drawing a sub-level's capture texture: translucent position-textured
 * quads with no depth test and no culling, writing colour only. One instance is cached per texture.
 */
public final class SublevelRenderType extends RenderType {
    /**
     * The factory passes a 256 buffer size, false for both the crumbling flag and sort-on-upload,
     * and builds its composite state with createCompositeState(false).
     */
    private static final Function<ResourceLocation, RenderType> CACHE = Util.memoize(texture ->
            create("ralvoro_sublevel", DefaultVertexFormat.POSITION_TEX,
                    VertexFormat.Mode.QUADS, 256, false, false, RenderType.CompositeState.builder()
                            .setShaderState(POSITION_TEX_SHADER)
                            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setDepthTestState(NO_DEPTH_TEST)
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false)));

    private SublevelRenderType(
            final String name,
            final VertexFormat format,
            final VertexFormat.Mode mode,
            final int bufferSize,
            final boolean affectsCrumbling,
            final boolean sortOnUpload,
            final Runnable setup,
            final Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Two equal texture locations yield the identical RenderType, so it can serve as a stable key
     * for batching.
     */
    public static RenderType of(final ResourceLocation texture) {
        return CACHE.apply(texture);
    }
}
