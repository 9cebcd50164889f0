package com.ralvoro;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Frame-rate-independent motion tracking, shared by every effect that reacts to how a sub-level is moving: the motion-blur image and the mid-air engine plume.
 *
 * Speed is measured from the change in position between samples taken on distinct game ticks, because within one tick the position doesn't advance and a speed read off two frames
 * would land on zero whenever the frame rate exceeds the tick rate. "Moving right now" would then toggle the effect on and off across one continuous flight.
 *
 * {@link #travelledRecently} answers "has this sub-level been moving lately" against that memory instead, which is what both callers want.
 *
 * Tracks are keyed by any object the caller chooses.
 */
final class MapMotionMemory {
    /** Per-key motion memory: the last sample and the last tick a fast sample was seen. */
    static final class Track {
        /**
         * Last stored position; it means nothing until positioned is true.
         */
        double x, y, z;
        boolean positioned;
        /**
         * Long.MIN_VALUE marks "never sampled". store() overwrites it before a track can be read,
         * so prune never subtracts it.
         */
        long lastSampleTime = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE marks "never seen moving". Subtracting it from a positive tick overflows,
         * so readers must test for it first.
         */
        long lastMovingTime = Long.MIN_VALUE;
    }

    /**
     * Keys are compared with equals/hashCode, so the caller's key type decides which samples share
     * a track.
     */
    private static final Map<Object, Track> TRACKS = new HashMap<>();

    private MapMotionMemory() {
    }

    /**
     * Records the position at {@code gameTime} and refreshes the key's motion measurement whenever time has advanced since the last sample.
     */
    static void sample(Object key, double x, double y, double z, long gameTime) {
        Track track = TRACKS.computeIfAbsent(key, k -> new Track());
        // For a fresh track this subtraction overflows, but the positioned test below rejects it
        // before elapsed is used.
        long elapsed = gameTime - track.lastSampleTime;
        if (!track.positioned || elapsed < 0) {
            // No usable baseline: a fresh track or a clock that stepped back. Reset motion and store this sample as the new baseline.
            track.lastMovingTime = Long.MIN_VALUE;
            store(track, x, y, z, gameTime);
            return;
        }
        if (elapsed == 0) {
            return; // zero displacement over zero time is not a measurement
        }
        double dx = x - track.x, dy = y - track.y, dz = z - track.z;
        // Example: 1.0 block over 10 ticks is 0.1 blocks/tick, at least 0.05, so it counts as
        // moving. 3.0 blocks over a 30-tick gap is under the 4.0 relocation distance, so it does
        // not.
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A recent sample carries a fair velocity; across a longer gap only a large relocation counts as travel.
        boolean travelled = elapsed <= MapConfig.MOTION_SAMPLE_MAX_GAP_TICKS
                ? dist / elapsed >= MapConfig.MOVING_SPEED
                : dist >= MapConfig.MOTION_RELOCATION_DISTANCE;
        if (travelled) {
            track.lastMovingTime = gameTime;
        }
        store(track, x, y, z, gameTime);
    }

    private static void store(Track track, double x, double y, double z, long gameTime) {
        track.x = x;
        track.y = y;
        track.z = z;
        track.lastSampleTime = gameTime; // ignored samples return before here
        track.positioned = true;
    }

    /**
     * Whether {@code key} counts as travelling at {@code gameTime}: it was last seen moving within {@link MapConfig#MOTION_MEMORY_TICKS} ticks.
     */
    static boolean travelledRecently(Object key, long gameTime) {
        Track track = TRACKS.get(key);
        // The MIN_VALUE test is required: gameTime - Long.MIN_VALUE overflows negative and would
        // otherwise pass the window check.
        return track != null && track.lastMovingTime != Long.MIN_VALUE
                && gameTime - track.lastMovingTime <= MapConfig.MOTION_MEMORY_TICKS;
    }

    /**
     * The recorded track, or {@code null}.
     */
    static Track track(Object key) {
        return TRACKS.get(key);
    }

    /**
     * A frozen image's proof that its structure is no longer in the world rather than merely unrendered: after {@link MapConfig#FROZEN_PROOF_GRACE_TICKS} ticks frozen, the player is within
     * {@code proofDistance} blocks of the recorded position. The grace absorbs the client's streaming lag.
     */
    static boolean provenGone(double x, double y, double z, long frozenSince, long gameTime, double proofDistance) {
        // Example: frozen at tick 1000, no proof is accepted before tick 1020.
        if (gameTime - frozenSince < MapConfig.FROZEN_PROOF_GRACE_TICKS)
            return false;
        LocalPlayer player = Minecraft.getInstance().player;
        // No player, no proof.
        if (player == null)
            return false;
        double ex = player.getX() - x, ey = player.getY() - y, ez = player.getZ() - z;
        // Compared squared to avoid a square root. For 48 blocks the limit is 2304.
        return ex * ex + ey * ey + ez * ez <= proofDistance * proofDistance;
    }

    /**
     * Only called for keys with a known removal. Tracks whose structure just unloads are left to
     * prune().
     */
    static void forget(Object key) {
        TRACKS.remove(key);
    }

    /** Drops tracks not advanced for {@link MapConfig#MOTION_TRACK_EXPIRY_TICKS}; without it every unloaded structure would linger for the session. */
    static void prune(long gameTime) {
        // Example: last sampled at tick 1000, the track is dropped from tick 1201 on.
        TRACKS.values().removeIf(track -> gameTime - track.lastSampleTime > MapConfig.MOTION_TRACK_EXPIRY_TICKS);
    }

    static void reset() {
        TRACKS.clear();
    }
}
