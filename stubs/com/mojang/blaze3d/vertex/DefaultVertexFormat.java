package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's DefaultVertexFormat: the position + texture layout the map quads use. */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
