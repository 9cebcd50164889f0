/*
 * Checks that images of sub-levels and contraptions that are no longer live are written to a
 * per-world NBT file and read back. The tests leave a world with a logging-out event, let autosave
 * run after a sub-level is removed, or call MapPersistence directly between beginLevel and
 * endLevel. The file name comes from MapPersistence.currentKey, so a level must have begun before
 * heldFile is used. Reading is asynchronous, which is why the render checks wait with frameUntil
 * and the budget test joins loadAsync.
 */
package com.ralvoro;

import static com.ralvoro.MapHost.GAME_DIR;
import static com.ralvoro.MapHost.MC;
import static com.ralvoro.MapHost.PLOT_X;
import static com.ralvoro.MapHost.PLOT_Y;
import static com.ralvoro.MapHost.PLOT_Z;
import static com.ralvoro.MapHost.block;
import static com.ralvoro.MapHost.drawing;
import static com.ralvoro.MapHost.frameUntil;
import static com.ralvoro.MapHost.join;
import static com.ralvoro.MapHost.pixel;
import static com.ralvoro.MapHost.pose;
import static com.ralvoro.MapHost.subLevel;
import static com.ralvoro.MapHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Quad;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Held images saved per world: on leaving, by autosave, within budget, and read back on the next join. */
class PersistenceTest {
    @Test
    void heldImageWrittenOnLogoutAndDrawnAgainAfterRejoin() throws Exception {
        ClientLevel level = join("persist");
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        subLevel(level, pose(7, 80, -5));
        // Three ticks let the sub-level's image be rastered before its corners and a red pixel are
        // kept for comparison.
        Quad parked = drawing(tick(level, 3), "sublevel/").get(0);
        int red = pixel(parked, 7, -5);
        Path file = heldFile();

        // The logging-out event writes the file, and clearing MC.level then leaves the client with
        // no world before the rejoin.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MC.level = null;
        assertTrue(Files.isRegularFile(file));

        // The same world again, the sub-level out of tracking range: its saved image comes back.
        join("persist");
        // No sub-level is spawned after rejoining, so the only source of the quad is the saved
        // file; frameUntil keeps rendering until it has been loaded and drawn.
        Quad restored = drawing(frameUntil(quads -> !drawing(quads, "sublevel/").isEmpty()), "sublevel/").get(0);
        assertEquals(parked.corners(), restored.corners());
        // The same corners and the same pixel show the image came back where and as it was.
        assertEquals(red, pixel(restored, 7, -5));
    }

    @Test
    void autosaveWritesHeldImagesWhenTheyChange() throws Exception {
        ClientLevel level = join("autosave");
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        ClientSubLevel ship = subLevel(level, pose(0, 80, 0));
        tick(level, 3);
        Path file = heldFile();
        // While the sub-level is still in the container, nothing has been written.
        assertFalse(Files.exists(file));

        // Removing it leaves only its held image, which the next tick's autosave is expected to
        // write.
        SubLevelContainer.getContainer(level).remove(ship);
        tick(level, 1);
        // Polls for up to two seconds, since the file may appear after the tick has returned.
        for (int i = 0; i < 200 && !Files.exists(file); i++) Thread.sleep(10);
        assertTrue(Files.isRegularFile(file));
    }

    @Test
    void writeKeepsTheSmallestWithinBudgetAndReadSkipsOversizedOrMalformedEntries() throws Exception {
        MapPersistence.beginLevel(join("budget"));
        List<MapPersistence.Held> subLevels = new ArrayList<>();
        // Widths 1 to PERSIST_MAX_ENTRIES + 1 give one more sub-level than the budget allows, each
        // with a distinct size.
        for (int width = 1; width <= MapConfig.PERSIST_MAX_ENTRIES + 1; width++) subLevels.add(held(UUID.randomUUID(), width));
        // The one contraption image is a pixel wider than PERSIST_MAX_IMAGE_EDGE, so it is
        // expected to be dropped on write.
        MapPersistence.save(subLevels, List.of(held(null, MapConfig.PERSIST_MAX_IMAGE_EDGE + 1)), false);
        MapPersistence.Saved saved = MapPersistence.loadAsync().join();
        assertTrue(saved.contraptions().isEmpty());
        // Of N + 1 entries, N are kept, and the largest kept width being N shows that the widest,
        // N + 1, was the one dropped.
        assertEquals(MapConfig.PERSIST_MAX_ENTRIES, saved.subLevels().size());
        assertEquals(MapConfig.PERSIST_MAX_ENTRIES, saved.subLevels().stream().mapToInt(MapPersistence.Held::width).max().getAsInt());

        // Break two entries on disk: pixels that don't fill the image, and an image past the size limit.
        MapPersistence.save(List.of(held(UUID.randomUUID(), 1), held(UUID.randomUUID(), 2), held(UUID.randomUUID(), 3)), List.of(), false);
        Path file = heldFile();
        // The read is capped at 1 << 20 bytes.
        CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(1 << 20));
        ListTag entries = root.getList("sublevels", Tag.TAG_COMPOUND);
        // Entry 0 has width 1 but now holds 5 pixels, so its pixel count no longer matches its
        // size.
        entries.getCompound(0).putIntArray("px", new int[5]);
        // Entry 1 gets a width past the edge limit, with a pixel array sized to match, so that
        // only the limit is broken.
        entries.getCompound(1).putInt("w", MapConfig.PERSIST_MAX_IMAGE_EDGE + 1);
        entries.getCompound(1).putIntArray("px", new int[MapConfig.PERSIST_MAX_IMAGE_EDGE + 1]);
        NbtIo.writeCompressed(root, file);
        saved = MapPersistence.loadAsync().join();
        // Both broken entries are skipped on read, which leaves the width-3 entry.
        assertEquals(1, saved.size());
        assertEquals(3, saved.subLevels().get(0).width());
        // Closes the level begun at the top of the test.
        MapPersistence.endLevel();
    }

    /** This world's held-images file. */
    private static Path heldFile() {
        // The file sits in a "ralvoro" folder under the game directory and is named by the current
        // world's key.
        return GAME_DIR.resolve("ralvoro").resolve(MapPersistence.currentKey() + ".nbt");
    }

    private static MapPersistence.Held held(UUID id, int width) {
        // A one-row image of zero-valued pixels at (0, 80, 0) on the surface; only the id and the
        // width vary between calls.
        return new MapPersistence.Held(id, 0, 80, 0, MapOcclusion.SURFACE, 0, 0, width, 1, new int[width]);
    }
}
