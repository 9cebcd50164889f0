package com.ralvoro;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Quad;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Plays the host for the tests: the mods loaded and {@link RalvoRo} constructed once, worlds of grass at
 * y 64 joined, sub-levels placed in plot chunk (1000, 1000), and map frames drawn as the hooks draw them.
 */
final class MapHost {
    static final Minecraft MC = Minecraft.getInstance();
    static final Path GAME_DIR;
    /** Plot position shown at a pose's position. */
    static final int PLOT_X = 16000, PLOT_Y = 64, PLOT_Z = 16000;

    static {
        // The mods must be loaded before the mod is constructed below.
        ModList.load(List.of(new ModContainer(RalvoRo.MOD_ID, "1.0.0"), new ModContainer("create", "6.0.6"),
                new ModContainer("createthrusters", "1.0.0")));
        try {
            GAME_DIR = Files.createTempDirectory("ralvoro-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The temporary game directory is set before construction, so anything the mod writes
        // lands there.
        MC.gameDirectory = GAME_DIR.toFile();
        new RalvoRo();
    }

    private MapHost() {
    }

    /** Joins a new level of singleplayer world {@code world}, at noon, the player far from everything. */
    static ClientLevel join(String world, ResourceKey<Level> dimension) {
        // The level spans min y -64 with a height of 384.
        ClientLevel level = new ClientLevel(dimension, -64, 384);
        level.setDayTime(6000);
        // A 64 by 64 grass floor at y 64, from -32 to 31 on x and z.
        fill(level, -32, 64, -32, 31, 64, 31, MapColor.GRASS);
        // Each world name gets its own save folder, so tests do not read each other's saves.
        MC.singleplayerServer = new MinecraftServer(GAME_DIR.resolve("saves").resolve(world));
        MC.player = new LocalPlayer();
        // The player stands at (1000, 65, 1000), well away from the grass and any pose the tests
        // use.
        MC.player.setPos(1000, 65, 1000);
        MC.level = level;
        return level;
    }

    static ClientLevel join(String world) {
        return join(world, Level.OVERWORLD);
    }

    /** A sub-level over plot chunk (1000, 1000), whose plot position (16000, 64, 16000) is shown at {@code pose}. */
    static ClientSubLevel subLevel(ClientLevel level, Pose3dc pose) {
        ClientSubLevel subLevel = new ClientSubLevel(UUID.randomUUID(), level,
                new ClientLevelPlot(List.of(new PlotChunkHolder(level.getChunk(1000, 1000)))), pose);
        SubLevelContainer.getContainer(level).add(subLevel);
        return subLevel;
    }

    static Pose3dc pose(double x, double y, double z) {
        return pose(x, y, z, new Quaterniond(), 1);
    }

    static Pose3dc pose(double x, double y, double z, Quaterniond orientation, double scale) {
        return new Pose3dc(new Vector3d(x, y, z), orientation, new Vector3d(scale, scale, scale),
                new Vector3d(PLOT_X, PLOT_Y, PLOT_Z));
    }

    static BlockState block(MapColor color) {
        return new Block(color, true, false).defaultBlockState();
    }

    static void fill(ClientLevel level, int x0, int y0, int z0, int x1, int y1, int z1, MapColor color) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    level.setBlock(new BlockPos(x, y, z), block(color));
    }

    /** One frame of {@code surface} around block (0, 0) at 4 pixels a block, as the hooks call it. */
    static List<Quad> frame(String surface, int caveLayer) {
        PoseStack poseStack = new PoseStack();
        // A scale of 4 means 4 pixels a block.
        poseStack.scale(4, 4, 1);
        BufferSource buffers = new BufferSource();
        SublevelMapRenderer.render(surface, poseStack, buffers, 0, 0, 0.0F, caveLayer);
        return buffers.drawn();
    }

    static List<Quad> frame() {
        return frame("minimap", MapOcclusion.SURFACE);
    }

    /**
     * Ticks the level {@code ticks} times, drawing a minimap frame each tick; the last frame's quads. Between
     * ticks the background reads and writes started so far finish, as they do between a game's ticks.
     */
    static List<Quad> tick(ClientLevel level, int ticks) throws InterruptedException {
        List<Quad> quads = List.of();
        ThreadPoolExecutor io = (ThreadPoolExecutor) Util.ioPool();
        for (int i = 0; i < ticks; i++) {
            // This waits until every background task submitted so far has completed, sleeping at
            // least 1 ms even when idle.
            do Thread.sleep(1); while (io.getCompletedTaskCount() < io.getTaskCount());
            level.tick();
            quads = frame();
        }
        return quads;
    }

    /** Draws frames, a few milliseconds apart, until {@code done} holds for one; that frame's quads. */
    static List<Quad> frameUntil(Predicate<List<Quad>> done) throws InterruptedException {
        // This tries up to 300 frames at 10 ms apart, about 3 seconds.
        for (int i = 0; i < 300; i++) {
            List<Quad> quads = frame();
            if (done.test(quads)) return quads;
            Thread.sleep(10);
        }
        throw new AssertionError("no frame drew what was expected");
    }

    static List<Quad> drawing(List<Quad> quads, String texturePrefix) {
        return quads.stream().filter(quad -> quad.texture().path().startsWith(texturePrefix)).toList();
    }

    /** The pixel (0xAABBGGRR) a quad shows at world block (x, z); its textures hold one pixel a block. */
    static int pixel(Quad quad, int x, int z) {
        return MC.getTextureManager().getTexture(quad.texture()).getPixels()
                .getPixelRGBA(x - (int) quad.corners().get(0).x, z - (int) quad.corners().get(0).y);
    }

    /** What a map colour looks like at a brightness and light level. */
    static int shade(MapColor color, MapColor.Brightness brightness, float light) {
        return SampleImage.scaleColor(color.calculateRGBColor(brightness), light);
    }
}
