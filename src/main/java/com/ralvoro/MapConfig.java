package com.ralvoro;

import java.util.Set;

/**
 * All tuning for the minimap and the world-map overlay.
 *
 * These are compile-time constants; change a value and rebuild.
 */
public final class MapConfig {
    /**
     * Never instantiated; the class only holds constants, and since they are compile-time
     * constants, code that reads them has the values built in, so a change needs a full rebuild.
     */
    private MapConfig() {
    }

    /**
     * Ticks between re-rasterisations of each image.
     */
    public static final int RERASTER_INTERVAL_TICKS = 40;

    /**
     * Overall opacity of sub-level imagery (0-255).
     * Lower this to put more of the underlying terrain through.
     */
    public static final int OVERLAY_ALPHA = 255;

    /**
     * Largest side, in pixels, that a single sub-level image may have.
     *
     * Rasterisation cost scales with the image's area, so clamping here caps
     * worst-case render cost for very large structures. Larger footprints
     * merely draw at the cap's resolution.
     */
    public static final int MAX_IMAGE_EDGE = 1024;

    /**
     * Minimum on-screen edge, in pixels, that every image is guaranteed at
     * every zoom. A floor on the same {@code screenPixelsPerBlock} the image is
     * rasterised at: if zooming out would take the fit scale below it, the
     * scale is held.
     */
    public static final float MIN_ON_SCREEN_EDGE = 1.5f;

    /**
     * Blocks-per-tick speed above which a sub-level counts as moving and it
     * shows a motion-blur image behind its live image.
     */
    public static final double MOVING_SPEED = 0.05;

    /**
     * Game ticks a sub-level keeps motion blur after it last moved fast.
     *
     * Motion is measured between pose samples, which can be missing or
     * unchanged across frames; this memory bridges those gaps so the effect
     * doesn't flicker, and lingers the moving image briefly when a sub-level
     * slows.
     */
    public static final int MOTION_MEMORY_TICKS = 100;

    /**
     * Furthest apart, in ticks, two pose samples can be and still be measured
     * as a speed.
     *
     * A larger gap means the baseline may be from another area, so the
     * displacement across it is judged against
     * {@link #MOTION_RELOCATION_DISTANCE} instead of read as velocity.
     */
    public static final int MOTION_SAMPLE_MAX_GAP_TICKS = 20;

    /**
     * Distance, in blocks, a pose sample must move to count as the structure
     * actually travelling, when the gap since the previous sample is past
     * {@link #MOTION_SAMPLE_MAX_GAP_TICKS}.
     */
    public static final double MOTION_RELOCATION_DISTANCE = 4.0;

    /**
     * Game ticks a sub-level's track may go unadvanced before it is
     * pruned.
     *
     * A structure can unload without a removal event, so nothing reaches
     * {@link MapMotionMemory#forget}; without this prune its track would
     * linger for the session.
     */
    public static final int MOTION_TRACK_EXPIRY_TICKS = 200;

    /**
     * Blocks from a world contraption's last known position the player must be within for its
     * absence to count as proof it is gone.
     */
    public static final double FROZEN_PROOF_DISTANCE = 48.0;

    /**
     * Ticks a contraption must have been frozen before a proof is believed, so the client's
     * streaming lag through a world load can never free a live contraption.
     */
    public static final int FROZEN_PROOF_GRACE_TICKS = 20;

    /**
     * Largest side, in pixels, of an image eligible for persistence.
     */
    public static final int PERSIST_MAX_IMAGE_EDGE = MAX_IMAGE_EDGE / 2;

    /**
     * Most entries (sub-levels + world contraptions combined) written to disk. Smallest kept first,
     * so when over budget the big ones are what drop; under budget everything is kept.
     */
    public static final int PERSIST_MAX_ENTRIES = 128;

    /**
     * Total pixel budget across every persisted image (~32 MB of int ARGB). A backstop for the
     * long tail: it is what actually bounds disk use when entry count alone would still pass.
     */
    public static final int PERSIST_MAX_TOTAL_PIXELS = 8_000_000;

    /** Entries bound &amp; filed back onto the map per render frame, so a restore spreads out. */
    public static final int PERSIST_RESTORE_PER_FRAME = 8;

    /** Ticks between autosaves, so a crash loses at most this much; saving is async, so frequent is cheap. */
    public static final int PERSIST_AUTOSAVE_TICKS = 20 * 60;

    /**
     * Sub-levels within this many blocks are treated as the same one across a reload, so a structure
     * recovers its last image even if it was handed a fresh id.
     */
    public static final double PERSIST_MATCH_DISTANCE = 2.0;

    /**
     * Ticks a frozen image keeps showing after its browsed logic leaves the page, so flipping
     * between nearby pages doesn't drop it on the map and rebuild it when it returns.
     */
    public static final int BROWSED_IDLE_EXPIRY_TICKS = 40;

    /**
     * Speed (blocks/tick) above which a sub-level uses the forward-facing blur - an ellipse whose major axis runs along its travel. {@link #MOVING_SPEED} is a
     * micro-jitter threshold; this is the point a ship moves enough to read deliberately as flowing.
     */
    public static final double BLUR_MIN_SPEED = 0.60;

    /**
     * Rotation speed (degrees/tick) above which the blur reads as a spin and becomes a disc.
     */
    public static final double BLUR_DISC_MIN_ANGLE_DEG = 45.0;

    /** Blur opacity at the leading edge (1.0 = the image's own opacity). */
    public static final double BLUR_OPACITY = 2.0;

    /**
     * Hard ceiling on the painted streak so it always fades and never reads as a solid ghost - kept low so a fast, opaque structure still shows a see-through trail.
     */
    public static final float BLUR_MAX_ALPHA = 0.85f;

    /** Distance between samples along a blur's motion axis, in blocks. Coarser than the map so a streak is cheap. */
    public static final double BLUR_SAMPLE_SPACING = 0.5;

    // ---- Mid-air engine plume -------------------------------------------

    /** Exhaust length (blocks) at zero thrust; the floor that keeps the smallest engine visible. */
    public static final double PLUME_MIN_LENGTH = 2.0;

    /** Exhaust length (blocks) at full commanded thrust. */
    public static final double PLUME_MAX_LENGTH = 10.0;

    /** Step between samples along the jet, in blocks - coarse, it's an effect. */
    public static final double PLUME_SAMPLE_SPACING = 0.5;

    /** Plume brightness at the throat, fading to zero at the tip. */
    public static final double PLUME_OPACITY = 1.2;

    /**
     * Half-width of the base plume cone as a multiple of the engine's half-size - how wide the flame fans out behind the engine as it lengthens.
     */
    public static final double PLUME_WIDTH_FRACTION = 1.0;

    /** Per-tick plume flicker amplitude on length &amp; brightness - subtle. */
    public static final double PLUME_JITTER = 0.3;

    /**
     * Ticks between re-rolls of the plume flicker (larger = slower, chunkier turbulence).
     */
    public static final int PLUME_FLICKER_INTERVAL_TICKS = 2;

    /**
     * Game ticks each plume flame puff lingers before it has faded. Shorter = faster, busier stream.
     */
    public static final int PLUME_TRAIL_LIFETIME_TICKS = 30;

    /**
     * Spacing between successive flame puffs on the plume; with {@link #PLUME_TRAIL_LIFETIME_TICKS} it sets how many flames are in flight.
     */
    public static final double PLUME_TRAIL_PUFF_SPACING = 0.5;

    /** Power below which an engine counts as idle, so the plume doesn't flicker on and off around zero. */
    public static final float PLUME_POWER_EPSILON = 0.05f;

    /**
     * Distance (blocks) within which the engine plume stays drawn.
     */
    public static final double PLUME_RENDER_DISTANCE = 160.0;

    // ---- Contrails (high-altitude vapour trails behind firing rockets) --

    /**
     * Contrail lifetime (game ticks, ~35 s): the long, steady deposit behind a rocket, integrated into a single trail that fades over the whole time.
     */
    public static final int CONTRAIL_LIFETIME_TICKS = 700;

    /**
     * Distance (blocks) behind a rocket kept clear of the contrail deposit.
     */
    public static final double CONTRAIL_KEEP_CLEAR_DISTANCE = 28.0;

    /**
     * How many ticks of a rocket's flight are held back from the contrail deposit, so the long steady trail doesn't pop in the instant the rocket crosses the trail threshold.
     */
    public static final double CONTRAIL_KEEP_CLEAR_TICKS = 40;

    /**
     * How many puff-clumps the trail keeps hanging along its length (drawn solid, fading to nothing at {@link #CONTRAIL_LIFETIME_TICKS}).
     */
    public static final int CONTRAIL_CLUMPS = 3;

    /**
     * Blocks between successive puff-clumps.
     */
    public static final double CONTRAIL_SPACING = 2.5;

    /** Peak brightness of the trail's head, fading along its length. */
    public static final double CONTRAIL_OPACITY = 0.4;

    /**
     * Blocks the trail's head drifts along the rocket's heading each game tick. {@code 0} freezes the whole trail in place behind the rocket.
     */
    public static final double CONTRAIL_DRIFT_SPEED = 0.01;

    /** Game ticks between contrail re-rasterisations; contrails only evolve slowly, so refresh them less often. */
    public static final int CONTRAIL_REFRESH_TICKS = 10;

    // ---- Update check (informational only - never downloads, never modifies anything) ----

    /**
     * Whether to check CurseForge for a newer version of this mod. The check is a single
     * background request to {@code api.cfwidget.com}; nothing is downloaded.
     */
    public static final boolean UPDATE_CHECK_ENABLED = true;

    /** Project slug, for telling the tester where to look. */
    public static final String CURSEFORGE_SLUG = "create-xaeros-map";

    /** The project page. */
    public static final String CURSEFORGE_PROJECT_URL = "https://www.curseforge.com/minecraft/mc-mods/" + CURSEFORGE_SLUG;

    /**
     * Third-party CurseForge metadata proxy, queried for the project's files; it needs no API key.
     *
     * This takes {@link #CURSEFORGE_SLUG} as typed, so the widget must know the project under the same
     * slug.
     */
    public static final String UPDATE_API_URL = "https://api.cfwidget.com/minecraft/mc-mods/" + CURSEFORGE_SLUG;

    /**
     * Loader tag a listed file must carry to count - matched by loader rather than by assuming the
     * newest file.
     */
    public static final String UPDATE_LOADER_TAG = "NeoForge";

    /**
     * Release channels (cfwidget's {@code version_type}) that count as an update.
     */
    public static final Set<String> UPDATE_ACCEPTED_CHANNELS = Set.of("release");

    /** How long to wait for the TCP connection to cfwidget before giving up. */
    public static final int UPDATE_CONNECT_TIMEOUT_MS = 5_000;

    /** How long to wait for the response once connected. */
    public static final int UPDATE_READ_TIMEOUT_MS = 5_000;

    /**
     * Retries for a deferred check whose query comes up empty. Each retry re-queries fresh and
     * decides on its own, and gives up without announcing anything.
     */
    public static final int UPDATE_QUEUED_RETRIES = 2;

    /** Milliseconds between retries of an empty deferred check. */
    public static final int UPDATE_QUEUED_RETRY_DELAY_MS = 4_000;

    /**
     * Ticks to wait after joining a world before announcing a finished check, so the
     * announcement isn't lost in the join.
     */
    public static final int UPDATE_ANNOUNCE_DELAY_TICKS = 60;
}
