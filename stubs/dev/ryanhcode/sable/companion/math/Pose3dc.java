package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * Stand-in for Sable's Pose3dc: where a sub-level stands. A plot position p is shown in the world at
 * {@code position + orientation * ((p - rotationPoint) * scale)}.
 */
public record Pose3dc(Vector3dc position, Quaterniondc orientation, Vector3dc scale, Vector3dc rotationPoint) {
}
