package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Stand-in for the batching buffer source: instead of drawing on a GPU, each quad flushed by
     * {@link #endBatch} is recorded with its texture, its corners as given (block space) and as
     * transformed by the pose (screen space).
     */
    class BufferSource implements MultiBufferSource {
        public record Quad(ResourceLocation texture, List<Vector3f> corners, List<Vector3f> screenCorners) {
        }

        private final Map<RenderType, List<Vector3f[]>> pending = new HashMap<>();
        private final List<Quad> drawn = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            List<Vector3f[]> vertices = pending.computeIfAbsent(type, t -> new ArrayList<>());
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                    // Texture coordinates are dropped here, so no recorded Quad carries UVs;
                    // Minecraft's buffers write them into each vertex.
                    vertices.add(new Vector3f[] {new Vector3f(x, y, z), pose.transformPosition(x, y, z, new Vector3f())});
                    return this;
                }

                @Override
                public VertexConsumer setUv(float u, float v) {
                    return this;
                }
            };
        }

        public void endBatch(RenderType type) {
            List<Vector3f[]> vertices = pending.remove(type);
            if (vertices == null)
                return;
            for (int i = 0; i + 3 < vertices.size(); i += 4) {
                List<Vector3f[]> quad = vertices.subList(i, i + 4);
                drawn.add(new Quad(type.texture(), quad.stream().map(v -> v[0]).toList(), quad.stream().map(v -> v[1]).toList()));
            }
        }

        /** Every quad flushed so far, in draw order. */
        public List<Quad> drawn() {
            return drawn;
        }
    }
}
