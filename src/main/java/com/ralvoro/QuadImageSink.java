package com.ralvoro;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws each image as a quad directly into the buffers, under the pose the matrix stack held when the sink was made.
 *
 * @param matrix  the pose the quads are drawn under; its X scale is the sink's pixels per block.
 * @param buffers the buffer source the quads are drawn into.
 */
public record QuadImageSink(Matrix4f matrix, MultiBufferSource.BufferSource buffers) implements ImageSink {
    public static QuadImageSink of(PoseStack matrixStack, MultiBufferSource.BufferSource buffers) {
        // Takes the stack's top pose at the moment the sink is created.
        return new QuadImageSink(matrixStack.last().pose(), buffers);
    }

    @Override
    public void accept(SampleImage image, double originX, double originZ) {
        SublevelMapRenderer.drawQuad(matrix, buffers, image, originX, originZ);
    }

    @Override
    public float pixelsPerBlock() {
        // getScale measures column lengths, so a rotation doesn't change the result. A non-uniform
        // scale would report only X.
        return matrix.getScale(new Vector3f()).x();
    }
}
