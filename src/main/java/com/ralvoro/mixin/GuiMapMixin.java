/*
 * Hooks Xaero's World Map screen render just before it first flushes its shared buffer source. It
 * takes the screen's pose stack, buffers, floored camera position and cave values from its locals
 * and hands them to SublevelMapRenderer, so the sub-level quads are drawn in the same batch. The
 * shadowed dimension field decides which of the two renderer calls runs.
 */
package com.ralvoro.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.ralvoro.SublevelMapRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the sub-levels into Xaero's World Map framebuffer after its tiles; while the map browses another
 * dimension, that dimension's saved images instead.
 */
@Mixin(targets = "xaero.map.gui.GuiMap", remap = false)
public abstract class GuiMapMixin {
    /**
     * Xaero's record of the dimension the map screen is showing; when it is null, the else branch
     * draws the current level.
     */
    @Shadow
    private ResourceKey<Level> lastViewedDimensionId;

    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;endBatch()V", ordinal = 0))
    private void ralvoro$drawSublevels(CallbackInfo ci, @Local(name = "matrixStack") PoseStack matrixStack,
            @Local(name = "renderTypeBuffers") MultiBufferSource.BufferSource renderTypeBuffers,
            @Local(name = "flooredCameraX") int flooredCameraX, @Local(name = "flooredCameraZ") int flooredCameraZ,
            @Local(name = "renderedCaveLayer") int renderedCaveLayer, @Local(name = "globalCaveStart") int globalCaveStart) {
        // Integer.MAX_VALUE is the surface view; any other rendered layer shows the cave from globalCaveStart.
        int caveLayer = renderedCaveLayer == Integer.MAX_VALUE ? renderedCaveLayer : globalCaveStart;
        ClientLevel level = Minecraft.getInstance().level;
        // A browsed dimension counts only while a level is loaded and differs from it; for
        // example, viewing the Nether while standing in the Overworld takes this branch.
        if (level != null && lastViewedDimensionId != null && !lastViewedDimensionId.equals(level.dimension())) {
            SublevelMapRenderer.renderBrowsedDimension(matrixStack, renderTypeBuffers, flooredCameraX, flooredCameraZ,
                    0.0F, caveLayer, lastViewedDimensionId);
        } else {
            // "worldmap" tells the renderer which map is drawing; the minimap hook passes
            // "minimap".
            SublevelMapRenderer.render("worldmap", matrixStack, renderTypeBuffers, flooredCameraX, flooredCameraZ,
                    0.0F, caveLayer);
        }
    }
}
