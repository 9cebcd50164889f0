package com.mojang.blaze3d.systems;

/** Stand-in for Minecraft's RenderSystem: there is no GPU here, so shader state is not kept. */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }
}
