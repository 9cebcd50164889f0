package com.ralvoro;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Draws the exhaust of supported thruster add-ons into the baked map: a flickering flame core at
 * each firing nozzle, plus a fading trail of puffs and contrail anchors kept by {@link Trail}.
 */
final class ThrusterPlumeRaster {

    /** The two exhaust looks: a soft blue energy jet, or a rocket flame with smoke. */
    enum Style { ENERGY, ROCKET }

    /**
     * One supported thruster add-on, resolved reflectively so a missing class or a changed method
     * disables only that entry.
     */
    private record Adapter(
            Class<?> blockEntityType,
            /** {@code boolean} — whether the thruster is firing at all. */
            MethodHandle firing,
            /** {@code float} — current output power; read only while firing. */
            MethodHandle power,
            /** When set, the plume exhausts from the face opposite the block's facing. */
            boolean exhaustOppositeFacing,
            Style style) {

        /**
         * Returns null on any failure, including a missing class, a missing or differently typed
         * method, or a linkage error. The class is loaded without being initialized, and
         * publicLookup finds only public members.
         */
        static Adapter resolve(
                final String blockEntityClass,
                final String firingMethod,
                final String powerMethod,
                final boolean exhaustOppositeFacing,
                final Style style) {
            try {
                final Class<?> type = Class.forName(blockEntityClass, false,
                        ThrusterPlumeRaster.class.getClassLoader());
                final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                return new Adapter(
                        type,
                        lookup.findVirtual(type, firingMethod, MethodType.methodType(boolean.class)),
                        lookup.findVirtual(type, powerMethod, MethodType.methodType(float.class)),
                        exhaustOppositeFacing,
                        style);
            } catch (final Throwable throwable) {
                RalvoRo.LOGGER.warn("Thruster plume support disabled for {}: {}",
                        blockEntityClass, throwable.toString());
                return null;
            }
        }
    }

    /**
     * Order matters: firingPower and adapterFor both take the first adapter whose type matches.
     */
    private static final Adapter[] ADAPTERS;
    /** {@code true} when at least one thruster add-on was resolved. */
    static final boolean ANY_LOADED;

    static {
        final List<Adapter> resolved = new ArrayList<>(2);
        if (ModList.get().isLoaded("createpropulsion")) {
            // These thrusters exhaust from the face opposite their facing.
            final Adapter propulsion = Adapter.resolve(
                    "dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity",
                    "shouldEmitPlume", "getPower", true, Style.ENERGY);
            if (propulsion != null) {
                resolved.add(propulsion);
            }
        }
        if (ModList.get().isLoaded("rocketnautics")) {
            // These thrusters exhaust along their facing, drawn as an energy jet.
            final Adapter rocketnautics = Adapter.resolve(
                    "dev.devce.rocketnautics.content.blocks.IThruster",
                    "isActive", "getFlow", false, Style.ENERGY);
            if (rocketnautics != null) {
                resolved.add(rocketnautics);
            }
        }
        if (ModList.get().isLoaded("createthrusters")) {
            // These thrusters exhaust along their facing, drawn as a rocket flame.
            final Adapter gadgets = Adapter.resolve(
                    "com.rieno.gadgetsandgizmos.content.ThrusterBlockEntity",
                    "isActive", "getThrottle", false, Style.ROCKET);
            if (gadgets != null) {
                resolved.add(gadgets);
            }
        }
        ADAPTERS = resolved.toArray(Adapter[]::new);
        // False when none of the add-ons is loaded or none resolved, and then ADAPTERS is empty.
        ANY_LOADED = ADAPTERS.length > 0;
    }

    private ThrusterPlumeRaster() {
    }

    /** Spacing of the puffs backfilled along a nozzle's path between two spawns. */
    private static final double PUFF_STRIDE = MapConfig.PLUME_TRAIL_PUFF_SPACING;
    /** Blur weight of a flame core sample at the nozzle. */
    private static final double CORE_SAMPLE_WEIGHT = MapConfig.PLUME_OPACITY;
    /** Blur weight of a fresh puff. */
    private static final double PUFF_SAMPLE_WEIGHT = 0.6;
    private static final int SOURCE_R = 232;
    private static final int SOURCE_G = 244;
    private static final int SOURCE_B = 255;
    private static final int TAIL_R = 110;
    private static final int TAIL_G = 180;
    private static final int TAIL_B = 255;

    /**
     * Power of a supported thruster, clamped to [0.05, 1] while firing; {@code 0} for a resting
     * thruster, and {@code -1} for anything unsupported or unreadable.
     */
    private static float firingPower(final BlockEntity blockEntity) {
        // -1 is the "not a thruster" sentinel, kept apart from 0, which means resting.
        if (blockEntity == null) {
            return -1.0F;
        }
        for (final Adapter adapter : ADAPTERS) {
            if (!adapter.blockEntityType.isInstance(blockEntity)) {
                continue;
            }
            try {
                // The casts must match the handle's return type exactly, which resolve fixed as
                // boolean and float.
                if (!(boolean) adapter.firing.invoke(blockEntity)) {
                    return 0.0F;
                }
                // Power is only read while firing.
                return Mth.clamp((float) adapter.power.invoke(blockEntity), MapConfig.PLUME_POWER_EPSILON, 1.0F);
            } catch (final Throwable throwable) {
                // A throw from either handle counts as unreadable, not as resting.
                return -1.0F;
            }
        }
        return -1.0F;
    }

    /** The loaded add-on this block entity belongs to, or {@code null}. */
    private static Adapter adapterFor(final BlockEntity blockEntity) {
        for (final Adapter adapter : ADAPTERS) {
            if (adapter.blockEntityType.isInstance(blockEntity)) {
                return adapter;
            }
        }
        return null;
    }

    /**
     * If {@code pos} backs a supported thruster: record its power in {@code signature}, and if it
     * is firing, spawn this tick's exhaust into {@code trail} and paint a flickering flame core
     * into {@code blurSamples}.
     */
    static void raster(
            final BlockGetter beSource, final BlockPos pos, final BlockState state,
            final Quaterniond orientation, final Vector3dc rotationPoint, final Vector3dc scale,
            final Vector3dc position, final double halfX, final double halfZ, final long gameTime,
            final List<SampleImage.BlurSample> blurSamples, final Map<Long, Float> signature,
            final Trail trail) {
        final BlockEntity blockEntity = beSource.getBlockEntity(pos);
        final Adapter adapter = blockEntity == null ? null : adapterFor(blockEntity);
        // Non-thrusters leave no signature entry, so signatureDiffers never checks them.
        if (adapter == null) {
            return;
        }
        final float power = firingPower(blockEntity);
        if (power < 0.0F) {
            return;
        }
        // Resting thrusters are recorded as 0 so that starting to fire later can be seen against
        // the baked value.
        signature.put(pos.asLong(), power);
        if (power == 0.0F) {
            return;
        }
        // A thruster without FACING keeps its signature entry but draws nothing.
        if (!state.hasProperty(BlockStateProperties.FACING)) {
            return;
        }
        final Direction face = state.getValue(BlockStateProperties.FACING);
        final Direction nozzle = adapter.exhaustOppositeFacing ? face.getOpposite() : face;

        // Exhaust length grows with power (2.4 at minimum power, 10 at full burn).
        final double travel = MapConfig.PLUME_MIN_LENGTH
                + power * (MapConfig.PLUME_MAX_LENGTH - MapConfig.PLUME_MIN_LENGTH);

        // The nozzle point just outside the exhaust face, taken through the sub-level's scale,
        // orientation and position.
        final Vector3d scratch = new Vector3d();
        // An offset of 0.6 from the block centre puts the point 0.1 past the exhaust face.
        scratch.set(pos.getX() + 0.5 + nozzle.getStepX() * 0.6,
                pos.getY() + 0.5 + nozzle.getStepY() * 0.6,
                pos.getZ() + 0.5 + nozzle.getStepZ() * 0.6);
        // Order: shift to the rotation point, scale, rotate, then add the world position. The
        // nozzle point passed to the trail is in world space.
        scratch.sub(rotationPoint).mul(scale);
        orientation.transform(scratch);
        final double nx = scratch.x + position.x();
        final double ny = scratch.y + position.y();
        final double nz = scratch.z + position.z();
        // Exhaust direction in world space: scale-then-rotate the face's local direction.
        scratch.set(nozzle.getStepX(), nozzle.getStepY(), nozzle.getStepZ()).mul(scale);
        // A direction is neither shifted nor translated. Under a zero scale it stays near zero and
        // is left unnormalized.
        orientation.transform(scratch);
        if (scratch.lengthSquared() > 1e-12) {
            scratch.normalize();
        }
        trail.spawn(pos.asLong(), gameTime, nx, ny, nz, scratch.x, scratch.y, scratch.z, travel,
                adapter.style);

        // The flame core: a column of jittered samples along the exhaust, seeded by the thruster
        // position and re-seeded every two ticks so it flickers. `scratch` is reused per step.
        final long flickerFrame = gameTime / MapConfig.PLUME_FLICKER_INTERVAL_TICKS;
        // The same thruster and flicker frame give the same seed, so the core holds still between
        // flicker steps.
        final long seed = pos.asLong() * 0x9E3779B97F4A7C15L + flickerFrame;
        final boolean rocket = adapter.style == Style.ROCKET;
        // The noise range [-0.5, 0.5] gives a ±12.5% length change. For example, travel 10 gives a
        // clamped 3.0, so the core is 2.625 to 3.375 long.
        final double coreLength = Mth.clamp(travel * 0.3, 1.2, 3.5) * (1.0 + 0.25 * noise(seed, -1, 0));
        // At least 2 steps keeps steps - 1 nonzero in frac and puts samples at both ends.
        final int steps = (int) Math.max(Math.ceil(coreLength / MapConfig.PLUME_SAMPLE_SPACING), 2);
        // u and v are always perpendicular to the nozzle axis: X uses UP/SOUTH, Y uses EAST/SOUTH,
        // Z uses EAST/UP.
        final Direction u = nozzle.getAxis() == Direction.Axis.X ? Direction.UP : Direction.EAST;
        final Direction v = nozzle.getAxis() == Direction.Axis.Z ? Direction.UP : Direction.SOUTH;
        for (int k = 0; k < steps; k++) {
            final double frac = k / (steps - 1.0);
            // d runs from the exhaust face (0.5 from centre) out to 0.5 + coreLength.
            final double d = 0.5 + coreLength * frac;
            // Heavier at the nozzle (frac=0) tapering out -> a flame column, not a dot.
            final float weight = (float) (CORE_SAMPLE_WEIGHT * (1.0 - 0.5 * frac) * 0.5);
            // A rocket core shifts from near-white toward orange along its length; the jet stays blue.
            final int core = rocket ? rocketFlame(frac) : gradient(frac * 0.3);
            // Sideways jitter grows along the core; a rocket churns harder.
            final double widen = 0.3 * (0.15 + 0.5 * frac) * (rocket ? 1.8 : 1.0);
            final double ju = noise(seed, k, 1) * widen;
            final double jv = noise(seed, k, 2) * widen;
            // Cone factor: the rocket flares out; the jet barely widens.
            final double cone = MapConfig.PLUME_WIDTH_FRACTION * (rocket ? 0.9 + 1.4 * frac : 0.85 + 0.15 * frac);
            scratch.set(pos.getX() + 0.5 + nozzle.getStepX() * d + u.getStepX() * ju + v.getStepX() * jv,
                    pos.getY() + 0.5 + nozzle.getStepY() * d + u.getStepY() * ju + v.getStepY() * jv,
                    pos.getZ() + 0.5 + nozzle.getStepZ() * d + u.getStepZ() * ju + v.getStepZ() * jv);
            // Unlike the nozzle point, position is not added here, so core samples sit relative to
            // the sub-level, as Trail.render's output does.
            scratch.sub(rotationPoint).mul(scale);
            orientation.transform(scratch);
            blurSamples.add(new SampleImage.BlurSample(scratch.x, scratch.y, scratch.z,
                    core, 0xF, weight, halfX * cone, halfZ * cone));
        }
    }

    /**
     * One sub-level's exhaust trail:
     * <ul>
     *   <li><b>puffs</b>, spawned by firing thrusters and drawn each frame until they expire;</li>
     *   <li><b>contrail anchors</b>, laid along each nozzle's path and handed to
     *       {@link ContrailMap} only once the craft has moved far enough away from them.</li>
     * </ul>
     */
    static final class Trail {

        /** Lifetime of a puff, in ticks. */
        private static final double MAX_AGE = MapConfig.PLUME_TRAIL_LIFETIME_TICKS;

        /** Cap on stored puffs; the oldest is dropped first. */
        private static final int MAX_PUFFS = 2048;
        /** Cap on contrail anchors waiting to be flushed; the oldest is dropped first. */
        private static final int MAX_PENDING = 256;
        /**
         * Cap on contrail anchors laid in one spawn call.
         */
        private static final int MAX_CONTRAIL_BACKFILL = 16;
        /**
         * Pending anchors this old are dropped by prune without ever reaching ContrailMap.
         */
        private static final long PENDING_EXPIRE_TICKS = 200L;
        /**
         * A thruster's last contrail anchor is forgotten after this many ticks without a refresh.
         */
        private static final long STALE_ANCHOR_TICKS = 600L;
        /**
         * Cap on puffs backfilled into one gap.
         */
        private static final int MAX_BACKFILL = 48;
        /**
         * Gaps this long or longer are not interpolated, for puffs or for anchors.
         */
        private static final double MAX_BACKFILL_DISTANCE = 80.0;
        /**
         * Backfill happens only if the previous puff is at most this many ticks old.
         */
        private static final long MAX_BACKFILL_AGE_TICKS = 10L;
        /** Puffs farther than this (squared, horizontally) from the craft are not drawn. */
        private static final double PAINT_RADIUS_SQ = MapConfig.PLUME_RENDER_DISTANCE * MapConfig.PLUME_RENDER_DISTANCE;

        private record Puff(double x, double y, double z, double dirX, double dirY, double dirZ,
                double travel, double bornGameTime, Style style) {
        }

        private record LastSpawn(double x, double y, double z, double dirX, double dirY, double dirZ, long gameTime) {
        }

        private record ContrailPoint(double x, double y, double z, long born) {
        }

        private final ArrayDeque<Puff> puffs = new ArrayDeque<>();
        /** Contrail anchors waiting for the craft to move clear of them. */
        private final ArrayDeque<ContrailPoint> pending = new ArrayDeque<>();
        /** Per-thruster last puff — supplies the start point and direction for the backfill. */
        private final Map<Long, LastSpawn> lastSpawn = new HashMap<>();
        /** Per-thruster last contrail anchor. */
        private final Map<Long, ContrailPoint> lastContrail = new HashMap<>();
        private double lastFlushX;
        private double lastFlushY;
        private double lastFlushZ;

        /** {@code true} while at least one puff is alive. */
        boolean hasExhaust() {
            return !puffs.isEmpty();
        }

        /** {@code true} while contrail anchors are waiting to be flushed. */
        boolean hasPending() {
            return !pending.isEmpty();
        }

        /**
         * Deposit this tick's puff for {@code thrusterPos} (at most one per tick), backfilling puffs
         * along the path from its previous one, and lay contrail anchors every 2.5 blocks along the
         * nozzle's path. {@code travel} is the exhaust length at spawn time.
         */
        void spawn(final long thrusterPos, final long gameTime, final double x, final double y,
                final double z, final double dirX, final double dirY, final double dirZ,
                final double travel, final Style style) {
            final LastSpawn last = this.lastSpawn.get(thrusterPos);
            // A second call in the same tick is ignored entirely, contrail included.
            if (last != null && last.gameTime == gameTime) {
                return;
            }
            this.lastSpawn.put(thrusterPos, new LastSpawn(x, y, z, dirX, dirY, dirZ, gameTime));
            // Backfill the gap from the last puff so a fast craft leaves a continuous trail; each
            // interpolated puff gets a blended direction and an interpolated birth time.
            if (last != null && gameTime - last.gameTime <= MAX_BACKFILL_AGE_TICKS) {
                final double lx = x - last.x;
                final double ly = y - last.y;
                final double lz = z - last.z;
                final double gap = Math.sqrt(lx * lx + ly * ly + lz * lz);
                if (gap > PUFF_STRIDE && gap < MAX_BACKFILL_DISTANCE) {
                    // i runs 1..steps-1, so neither end is duplicated: the old end was already
                    // added and the new one is added below. For example, a gap of 3.2 strides
                    // gives steps 3 and puffs at 1/3 and 2/3.
                    final int steps = Math.min((int) (gap / PUFF_STRIDE), MAX_BACKFILL);
                    for (int i = 1; i < steps; i++) {
                        final double f = (double) i / steps;
                        double bdx = last.dirX + (dirX - last.dirX) * f;
                        double bdy = last.dirY + (dirY - last.dirY) * f;
                        double bdz = last.dirZ + (dirZ - last.dirZ) * f;
                        final double n = Math.sqrt(bdx * bdx + bdy * bdy + bdz * bdz);
                        // Opposite directions can blend to near zero midway; the current direction
                        // is used instead.
                        if (n > 1.0e-6) {
                            bdx /= n;
                            bdy /= n;
                            bdz /= n;
                        } else {
                            bdx = dirX;
                            bdy = dirY;
                            bdz = dirZ;
                        }
                        // The interpolated birth time makes backfilled puffs age as if they had
                        // been spawned along the way. Because they are appended after puffs of
                        // other thrusters, the deque is not strictly ordered by birth.
                        addPuff(new Puff(last.x + lx * f, last.y + ly * f, last.z + lz * f,
                                bdx, bdy, bdz, travel, last.gameTime + (gameTime - last.gameTime) * f, style));
                    }
                }
            }
            addPuff(new Puff(x, y, z, dirX, dirY, dirZ, travel, gameTime, style));
            final ContrailPoint lastAnchor = this.lastContrail.get(thrusterPos);
            // The first sighting only sets the anchor; nothing is queued.
            if (lastAnchor == null) {
                this.lastContrail.put(thrusterPos, new ContrailPoint(x, y, z, gameTime));
            } else {
                final double ax = x - lastAnchor.x;
                final double ay = y - lastAnchor.y;
                final double az = z - lastAnchor.z;
                final double anchorGap = Math.sqrt(ax * ax + ay * ay + az * az);
                // Below the spacing, the old anchor is kept, so short per-tick moves add up until
                // a full spacing is covered.
                if (anchorGap >= MapConfig.CONTRAIL_SPACING && anchorGap < MAX_BACKFILL_DISTANCE) {
                    final int steps = Math.min((int) (anchorGap / MapConfig.CONTRAIL_SPACING), MAX_CONTRAIL_BACKFILL);
                    // i runs to steps inclusive, so the last anchor lands on the current point.
                    // The spacing is gap/steps, which widens once the cap of 16 applies. All
                    // anchors share the current gameTime.
                    for (int i = 1; i <= steps; i++) {
                        final double f = (double) i / steps;
                        // When full, the oldest anchor is dropped to make room.
                        if (this.pending.size() >= MAX_PENDING) {
                            this.pending.pollFirst();
                        }
                        this.pending.addLast(new ContrailPoint(lastAnchor.x + ax * f, lastAnchor.y + ay * f,
                                lastAnchor.z + az * f, gameTime));
                    }
                    this.lastContrail.put(thrusterPos, new ContrailPoint(x, y, z, gameTime));
                } else if (anchorGap >= MAX_BACKFILL_DISTANCE) {
                    // Too far to interpolate (e.g. a teleport): restart the anchor here.
                    this.lastContrail.put(thrusterPos, new ContrailPoint(x, y, z, gameTime));
                }
            }
        }

        /** Game time of the last flush, or {@link Long#MIN_VALUE} before the first. */
        private long lastFlushTime = Long.MIN_VALUE;

        /**
         * Hand every pending contrail anchor that now lies outside a clearance radius around
         * {@code position} to {@link ContrailMap}. The radius grows with the craft's speed since the
         * last flush, with a floor of 28 blocks.
         */
        void flush(final Vector3dc position, final long gameTime) {
            // Speed in blocks per tick since the last flush; zero when there is no usable reading.
            final long dt = gameTime - this.lastFlushTime;
            double blocksPerTick = 0.0;
            // No previous flush, a repeated tick, time going backwards, or a gap over 60 ticks all
            // leave speed at 0, so the floor radius applies.
            if (this.lastFlushTime != Long.MIN_VALUE && dt > 0L && dt <= 60L) {
                final double dx = position.x() - this.lastFlushX;
                final double dy = position.y() - this.lastFlushY;
                final double dz = position.z() - this.lastFlushZ;
                blocksPerTick = Math.sqrt(dx * dx + dy * dy + dz * dz) / dt;
            }
            // A second flush in the same tick keeps the earlier reference point and time.
            if (dt != 0L) {
                this.lastFlushX = position.x();
                this.lastFlushY = position.y();
                this.lastFlushZ = position.z();
                this.lastFlushTime = gameTime;
            }
            // Example: at 2 blocks per tick with a keep-clear window of 20 ticks, reach is 2 * 20
            // + 10 = 50 unless the floor is larger.
            final double reach = Math.max(MapConfig.CONTRAIL_KEEP_CLEAR_DISTANCE,
                    blocksPerTick * MapConfig.CONTRAIL_KEEP_CLEAR_TICKS + 10.0);
            final double reachSq = reach * reach;
            this.pending.removeIf(anchor -> {
                final double dx = anchor.x - position.x();
                final double dy = anchor.y - position.y();
                final double dz = anchor.z - position.z();
                // Anchors strictly inside the radius stay pending; those on or past it go to
                // ContrailMap stamped with the flush time, not their own.
                if (dx * dx + dy * dy + dz * dz < reachSq) {
                    return false;
                }
                ContrailMap.add(anchor.x, anchor.y, anchor.z, gameTime);
                return true;
            });
        }

        private void addPuff(final Puff puff) {
            // At the cap, the entry at the front is dropped first.
            if (this.puffs.size() >= MAX_PUFFS) {
                this.puffs.pollFirst();
            }
            this.puffs.addLast(puff);
        }

        /** Drop expired puffs and pending anchors, and thrusters that haven't fired in a long while. */
        void prune(final long gameTime) {
            // Trims only from the front and stops at the first live puff. Since birth order is
            // loose, an expired puff can linger, and render skips it by age.
            while (!this.puffs.isEmpty() && gameTime - this.puffs.peekFirst().bornGameTime >= MAX_AGE) {
                this.puffs.pollFirst();
            }
            while (!this.pending.isEmpty() && gameTime - this.pending.peekFirst().born >= PENDING_EXPIRE_TICKS) {
                this.pending.pollFirst();
            }
            // Once no puffs remain, forget each thruster's last spawn.
            if (this.puffs.isEmpty()) {
                // Forgetting the last spawns stops a later burst from backfilling across the idle
                // gap.
                this.lastSpawn.clear();
            }
            // Drop contrail anchors that haven't been refreshed for a long while.
            this.lastContrail.values().removeIf(anchor -> gameTime - anchor.born > STALE_ANCHOR_TICKS);
        }

        /**
         * This frame's exhaust: each live puff pushed along its exhaust direction by an amount that
         * eases out over its lifetime, jittered, widened and faded with age, and emitted into
         * {@code out} relative to {@code position}.
         */
        void render(final long gameTime, final Vector3dc position, final double halfX,
                final double halfZ, final List<SampleImage.BlurSample> out) {
            final long flickerFrame = gameTime / MapConfig.PLUME_FLICKER_INTERVAL_TICKS;
            for (final Puff puff : this.puffs) {
                final double ageT = (gameTime - puff.bornGameTime) / MAX_AGE;
                // A negative age means a birth after gameTime, for example after time went
                // backwards.
                if (ageT < 0.0 || ageT >= 1.0) {
                    continue;
                }
                // Horizontal distance only; height is ignored.
                if (distSq(puff.x - position.x(), puff.z - position.z()) > PAINT_RADIUS_SQ) {
                    continue;
                }
                // Ease-out: the puff slows as it drifts toward its full travel.
                final double slip = 1.0 - (1.0 - ageT) * (1.0 - ageT);
                final double dist = puff.travel * slip;
                // Backfilled puffs have fractional birth times and so their own seeds. Puffs born
                // in the same tick from different thrusters share a seed and jitter alike.
                final long seed = Double.doubleToLongBits(puff.bornGameTime) * 0x9E3779B97F4A7C15L + flickerFrame;
                final boolean rocket = puff.style == Style.ROCKET;
                final double jitter = 0.6 * (0.15 + 0.6 * ageT) * (rocket ? 1.8 : 1.0);
                final int color = rocket ? rocketSmoke(ageT) : gradient(ageT);
                // At ageT 0.5, energy puffs weigh about 0.354 of the base and rocket puffs 0.5.
                final float weight = (float) (PUFF_SAMPLE_WEIGHT
                        * (rocket ? 1.0 - ageT : Math.pow(1.0 - ageT, 1.5)));
                final double spread = MapConfig.PLUME_WIDTH_FRACTION * (rocket ? 1.0 + 1.8 * ageT : 0.85 + 0.3 * ageT);
                // Rocket smoke is only fully lit while it is still glowing.
                final int light = rocket ? ageT < 0.35 ? 15 : 7 : 15;
                // Emitted relative to position, matching the core samples from raster.
                out.add(new SampleImage.BlurSample(
                        puff.x + puff.dirX * dist - position.x() + noise(seed, 0, 1) * jitter,
                        puff.y + puff.dirY * dist - position.y() + noise(seed, 0, 2) * jitter,
                        puff.z + puff.dirZ * dist - position.z() + noise(seed, 0, 3) * jitter,
                        color, light, weight, halfX * spread, halfZ * spread));
            }
        }

        private static double distSq(final double dx, final double dz) {
            return dx * dx + dz * dz;
        }
    }

    private static int gradient(final double frac) {
        return lerpColor(SOURCE_R, SOURCE_G, SOURCE_B, TAIL_R, TAIL_G, TAIL_B, frac);
    }

    // Rocket flame core colour along the core.
    private static int rocketFlame(final double frac) {
        return lerpColor(255, 244, 214, 255, 150, 50, frac);
    }

    // Smoke darkens as it cools and disperses (alpha stays constant).
    private static int rocketSmoke(final double ageFrac) {
        if (ageFrac < 0.35) {
            // Both segments meet at (150, 146, 140), so the colour is continuous at 0.35.
            return lerpColor(255, 170, 70, 150, 146, 140, ageFrac / 0.35);
        }
        return lerpColor(150, 146, 140, 112, 110, 108, (ageFrac - 0.35) / 0.65);
    }

    private static int lerpColor(final int r0, final int g0, final int b0,
            final int r1, final int g1, final int b1, final double t) {
        // The int cast truncates. Callers keep t in [0, 1]: gradient gets at most 0.3 from the
        // core and ageT below 1 from puffs.
        final int r = (int) (r0 + (r1 - r0) * t);
        final int g = (int) (g0 + (g1 - g0) * t);
        final int b = (int) (b0 + (b1 - b0) * t);
        // Packed with opaque alpha, blue in bits 16-23 and red in the low byte.
        return 0xFF000000 | (b << 16) | (g << 8) | r;
    }

    /** Deterministic hash noise in [-0.5, 0.5] for a seed, sample index and salt. */
    static double noise(final long seed, final int k, final int salt) {
        // k and salt are widened to long before multiplying, so negative k, as used for the core
        // length, is fine.
        long h = seed ^ (k * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0xD6E8FEB86659FD93L);
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 31;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 29;
        // The low 16 bits divided by 65535 give [0, 1], shifted to [-0.5, 0.5].
        return (h & 0xFFFFL) / 65535.0 - 0.5;
    }

    /** {@code true} when any thruster in {@code baked} was recorded with positive power. */
    static boolean anyFiring(final Map<Long, Float> baked) {
        for (final float power : baked.values()) {
            // Resting (0) and unreadable (-1) entries do not count.
            if (power > 0.0F) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any baked thruster's current power differs from its baked value by more than 0.05.
     * A block entity that no longer resolves reads as {@code -1}.
     */
    static boolean signatureDiffers(final BlockGetter level, final Map<Long, Float> baked) {
        for (final Map.Entry<Long, Float> entry : baked.entrySet()) {
            final float now = firingPower(level.getBlockEntity(BlockPos.of(entry.getKey())));
            // A thruster that no longer resolves reads -1 against a baked value of at least 0, so
            // it always differs.
            if (Math.abs(now - entry.getValue()) > 0.05F) {
                return true;
            }
        }
        return false;
    }
}
