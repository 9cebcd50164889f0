/*
 * Checks what happens to a sub-level that leaves tracking. A parked one keeps its image where it
 * stopped until the player stands there past the streaming grace. One that was moving loses its
 * image on the next tick.
 */
package com.ralvoro;

import static com.ralvoro.MapHost.MC;
import static com.ralvoro.MapHost.PLOT_X;
import static com.ralvoro.MapHost.PLOT_Y;
import static com.ralvoro.MapHost.PLOT_Z;
import static com.ralvoro.MapHost.block;
import static com.ralvoro.MapHost.drawing;
import static com.ralvoro.MapHost.join;
import static com.ralvoro.MapHost.pose;
import static com.ralvoro.MapHost.subLevel;
import static com.ralvoro.MapHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.MapColor;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Sub-levels that leave tracking range: parked ones are held, travelling ones dropped. */
class HoldTest {
    @Test
    void parkedSubLevelHeldWhereItStoppedUntilThePlayerStandsThere() throws Exception {
        ClientLevel level = join("hold-parked");
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        ClientSubLevel ship = subLevel(level, pose(3, 80, 4));
        // Three still ticks let the ship be seen at rest, so it counts as parked when removed.
        List<Vector3f> parked = drawing(tick(level, 3), "sublevel/").get(0).corners();

        SubLevelContainer.getContainer(level).remove(ship);
        // The tick after removal draws the held image at exactly the parked corners.
        assertEquals(parked, drawing(tick(level, 1), "sublevel/").get(0).corners());

        // Standing where it was proves it gone, once the grace for the client's streaming has passed.
        MC.player.setPos(3, 80, 4);
        // Through FROZEN_PROOF_GRACE_TICKS − 1 ticks the held image is still drawn. It disappears
        // on the next tick.
        assertEquals(1, drawing(tick(level, MapConfig.FROZEN_PROOF_GRACE_TICKS - 1), "sublevel/").size());
        assertTrue(drawing(tick(level, 1), "sublevel/").isEmpty());
    }

    @Test
    void travellingSubLevelDroppedWhenItLeavesTracking() throws Exception {
        ClientLevel level = join("hold-travelling");
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        ClientSubLevel ship = subLevel(level, pose(0, 80, 0));
        // One block a tick for three ticks makes the ship a recent traveller at the moment it is
        // removed.
        for (int x = 1; x <= 3; x++) {
            ship.setPose(pose(x, 80, 0));
            tick(level, 1);
        }
        SubLevelContainer.getContainer(level).remove(ship);
        assertTrue(drawing(tick(level, 1), "sublevel/").isEmpty());
    }
}
