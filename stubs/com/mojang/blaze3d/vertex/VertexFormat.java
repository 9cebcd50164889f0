package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's VertexFormat: only names the layout of a vertex. */
public class VertexFormat {
    public enum Mode { QUADS }
}
