/*
 * Only the texture survives create: the format, mode, buffer size, crumbling, sorting and outline
 * flags, and every builder setting but the texture are dropped, whereas Minecraft's composite
 * render type keeps and applies all of them when drawing.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's RenderType: a named draw state; it remembers its texture so drawn quads can name it. */
public class RenderType extends RenderStateShard {
    private ResourceLocation texture;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, setup, clear);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        RenderType type = new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
        type.texture = state.texture;
        return type;
    }

    /** The texture this type draws with, or null. */
    public ResourceLocation texture() {
        return texture;
    }

    public static final class CompositeState {
        private final ResourceLocation texture;

        private CompositeState(ResourceLocation texture) {
            this.texture = texture;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private ResourceLocation texture;

            public CompositeStateBuilder setShaderState(RenderStateShard shader) {
                return this;
            }

            public CompositeStateBuilder setTextureState(TextureStateShard texture) {
                this.texture = texture.texture;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard transparency) {
                return this;
            }

            public CompositeStateBuilder setDepthTestState(RenderStateShard depthTest) {
                return this;
            }

            public CompositeStateBuilder setCullState(RenderStateShard cull) {
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard writeMask) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(texture);
            }
        }
    }
}
