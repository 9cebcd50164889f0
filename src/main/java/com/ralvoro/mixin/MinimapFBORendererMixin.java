/*
 * Injects into Xaero's Minimap pass that renders chunks to its framebuffer, just before that pass
 * first flushes its buffers. The hook takes the MinimapProcessor argument and the method's pose
 * stack, buffer source and floored X and Z. It passes them to SublevelMapRenderer.render under the
 * "minimap" name, with the cave layer read from the minimap writer.
 */
package com.ralvoro.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.ralvoro.SublevelMapRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.minimap.MinimapProcessor;

/**
 * Draws the sub-levels into Xaero's Minimap framebuffer, after its chunks and before the batch is flushed.
 */
@Mixin(targets = "xaero.common.minimap.render.MinimapFBORenderer", remap = false)
public abstract class MinimapFBORendererMixin {
    /**
     * The full descriptor pins this one overload of renderChunksToFBO; ordinal 0 puts the
     * sub-level quads into renderTypeBuffers before the first flush, and argsOnly takes the
     * processor from the parameters rather than the locals.
     */
    @Inject(method = "renderChunksToFBO(Lxaero/hud/minimap/module/MinimapSession;Lnet/minecraft/client/gui/GuiGraphics;"
            + "Lxaero/common/minimap/MinimapProcessor;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/resources/ResourceKey;"
            + "DIFIZZIDDZLxaero/common/graphics/CustomVertexConsumers;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;endBatch()V", ordinal = 0))
    private void ralvoro$drawSublevels(CallbackInfo ci, @Local(argsOnly = true) MinimapProcessor minimap,
            @Local(name = "matrixStack") PoseStack matrixStack,
            @Local(name = "renderTypeBuffers") MultiBufferSource.BufferSource renderTypeBuffers,
            @Local(name = "xFloored") int xFloored, @Local(name = "zFloored") int zFloored) {
        // The writer's loaded cave start is Integer.MAX_VALUE when not caving: the surface view.
        SublevelMapRenderer.render("minimap", matrixStack, renderTypeBuffers, xFloored, zFloored, 0.0F,
                minimap.getMinimapWriter().getLoadedCaving());
    }
}
