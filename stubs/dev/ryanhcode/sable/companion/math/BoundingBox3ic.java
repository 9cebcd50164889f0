package dev.ryanhcode.sable.companion.math;

/** Stand-in for Sable's BoundingBox3ic: an integer box, inclusive; min above max when empty. */
public record BoundingBox3ic(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
