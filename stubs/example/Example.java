package example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.ralvoro.RalvoRo;
import com.ralvoro.SublevelMapRenderer;
import com.rieno.gadgetsandgizmos.content.ThrusterBlockEntity;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The example start. It plays the host around the mod: NeoForge loading the mods and constructing the
 * {@code @Mod} class, the Minecraft client in a singleplayer world with terrain, a Sable sub-level carrying
 * a firing thruster and a Create contraption, a contraption standing in the world, and Xaero's maps calling
 * the hooks' entry points with the arguments the hooks pass (the hooks themselves are woven only in the
 * game). It prints each quad drawn and writes the drawn textures as PNG files under run/png/.
 */
public final class Example {
    private static final Minecraft MC = Minecraft.getInstance();
    private static final Set<ResourceLocation> DRAWN = new LinkedHashSet<>();

    public static void main(String[] args) throws Exception {
        try (CfWidgetServer cfwidget = CfWidgetServer.start(Path.of("stubs/example/cfwidget-files.json"))) {
            System.setProperty("ralvoro.updateApiUrl", cfwidget.url());
            run();
        }
    }

    private static void run() throws Exception {
        // NeoForge: the mods found in mods/, then each @Mod class for the client constructed.
        ModList.load(List.of(new ModContainer(RalvoRo.MOD_ID, modsTomlVersion()),
                new ModContainer("create", "6.0.6"), new ModContainer("createthrusters", "1.0.0")));
        Mod mod = RalvoRo.class.getAnnotation(Mod.class);
        // Only a no-argument constructor is called here, while NeoForge can also hand a @Mod
        // constructor its event bus, ModContainer or Dist.
        if (ModList.get().isLoaded(mod.value()) && Arrays.asList(mod.dist()).contains(Dist.CLIENT))
            RalvoRo.class.getConstructor().newInstance();

        // Minecraft: a world of grass with a stone hill, at noon.
        ClientLevel level = new ClientLevel(Level.OVERWORLD, -64, 384);
        level.setDayTime(6000);
        fill(level, -32, 64, -32, 31, 64, 31, block(MapColor.GRASS));
        fill(level, 10, 65, -12, 13, 70, -9, block(MapColor.STONE));

        // Sable: a sub-level whose plot is chunk (1000, 1000) of the level: a deck of three colours and a thruster.
        fill(level, 16002, 64, 16002, 16006, 64, 16002, block(MapColor.COLOR_RED));
        fill(level, 16002, 64, 16003, 16006, 64, 16003, block(MapColor.COLOR_BLUE));
        fill(level, 16002, 64, 16004, 16006, 64, 16004, block(MapColor.COLOR_YELLOW));
        BlockPos thrusterPos = new BlockPos(16007, 64, 16003);
        level.setBlock(thrusterPos, new Block(MapColor.METAL, true, true).defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.EAST));
        ThrusterBlockEntity thruster = new ThrusterBlockEntity(thrusterPos);
        thruster.setThrottle(0.8f);
        level.setBlockEntity(thruster);
        ClientLevelPlot plot = new ClientLevelPlot(List.of(new PlotChunkHolder(level.getChunk(1000, 1000))));
        Vector3d position = new Vector3d(6, 80, 0);
        ClientSubLevel ship = new ClientSubLevel(UUID.fromString("5ab1e000-0000-4000-8000-000000000001"), level, plot,
                pose(position));
        SubLevelContainer.getContainer(level).add(ship);

        // Create: a spinning two-block arm on the deck (in plot space), and a cart standing in the world.
        Contraption arm = new Contraption();
        arm.addBlock(new BlockPos(0, 0, 0), block(MapColor.WOOD), null);
        arm.addBlock(new BlockPos(1, 0, 0), block(MapColor.WOOD), null);
        AbstractContraptionEntity armEntity = new AbstractContraptionEntity(arm, new Vec3(16004, 65, 16003), 0);
        level.addEntity(armEntity);
        Contraption cart = new Contraption();
        cart.addBlock(new BlockPos(0, 0, 0), block(MapColor.WOOD), null);
        cart.addBlock(new BlockPos(1, 0, 0), new CopycatBlock().defaultBlockState(),
                new CopycatBlockEntity(new BlockPos(1, 0, 0), block(MapColor.COLOR_RED)));
        cart.addBlock(new BlockPos(2, 0, 0), block(MapColor.WOOD), null);
        level.addEntity(new AbstractContraptionEntity(cart, new Vec3(-8, 65, 6), 0));

        // The player joins the world.
        MC.gameDirectory = new File("run");
        MC.singleplayerServer = new MinecraftServer(Path.of("run", "saves", "Example"));
        MC.player = new LocalPlayer();
        MC.player.setPos(0.5, 65, 0.5);
        MC.level = level;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());

        // 20 ticks a second: the ship flies west for five ticks with its thruster firing, then parks.
        for (int tick = 1; tick <= 130; tick++) {
            Thread.sleep(50);
            level.tick();
            if (tick <= 5) {
                ship.setPose(pose(position.sub(0.5, 0, 0)));
            } else {
                thruster.setThrottle(0);
            }
            armEntity.move(armEntity.getAnchorVec(), tick * 10f);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            drawFrames(tick <= 5 || tick == 130);
        }
        writePngs();

        // Xaero's World Map browsing another dimension once.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        SublevelMapRenderer.renderBrowsedDimension(mapPose(2), buffers, 0, 0, 0.0F, Integer.MAX_VALUE, Level.NETHER);
        System.out.println("[worldmap browsing " + Level.NETHER.location() + "] " + buffers.drawn().size() + " quad(s)");

        // The player leaves the world.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MC.level = null;
        MC.player = null;
        try (Stream<Path> files = Files.walk(Path.of("run", "ralvoro"))) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("held map images saved in " + file));
        }
    }

    /** Xaero's maps: the minimap at 4 pixels a block and the world map at 2, around the player. */
    private static void drawFrames(boolean print) {
        int x = (int) Math.floor(MC.player.getX()), z = (int) Math.floor(MC.player.getZ());
        MultiBufferSource.BufferSource minimap = new MultiBufferSource.BufferSource();
        SublevelMapRenderer.render("minimap", mapPose(4), minimap, x, z, 0.0F, Integer.MAX_VALUE);
        MultiBufferSource.BufferSource worldMap = new MultiBufferSource.BufferSource();
        SublevelMapRenderer.render("worldmap", mapPose(2), worldMap, x, z, 0.0F, Integer.MAX_VALUE);
        if (print) {
            print("minimap", minimap);
            print("worldmap", worldMap);
        }
    }

    private static void print(String surface, MultiBufferSource.BufferSource buffers) {
        for (MultiBufferSource.BufferSource.Quad quad : buffers.drawn()) {
            DynamicTexture texture = MC.getTextureManager().getTexture(quad.texture());
            Vector3f min = quad.corners().get(0), max = quad.corners().get(2);
            System.out.printf("[%s] tick %d: %s %dx%d px, blocks x %.1f..%.1f z %.1f..%.1f%n", surface,
                    MC.level.getGameTime(), quad.texture(), texture.getPixels().getWidth(),
                    texture.getPixels().getHeight(), min.x, max.x, min.y, max.y);
            DRAWN.add(quad.texture());
        }
    }

    private static void writePngs() throws IOException {
        for (ResourceLocation location : DRAWN) {
            DynamicTexture texture = MC.getTextureManager().getTexture(location);
            if (texture == null) continue;
            Path file = Path.of("run", "png", location.path().replace('/', '_') + ".png");
            texture.getPixels().writeToFile(file);
            System.out.println("wrote " + file);
        }
    }

    private static PoseStack mapPose(float pixelsPerBlock) {
        PoseStack poseStack = new PoseStack();
        poseStack.scale(pixelsPerBlock, pixelsPerBlock, 1);
        return poseStack;
    }

    private static Pose3dc pose(Vector3d position) {
        return new Pose3dc(new Vector3d(position), new Quaterniond(), new Vector3d(1, 1, 1), new Vector3d(16004, 64, 16003));
    }

    private static BlockState block(MapColor color) {
        return new Block(color, true, false).defaultBlockState();
    }

    private static void fill(Level level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    level.setBlock(new BlockPos(x, y, z), state);
    }

    /** The version NeoForge reads from the mod's neoforge.mods.toml. */
    private static String modsTomlVersion() throws IOException {
        String toml = new String(Example.class.getResourceAsStream("/META-INF/neoforge.mods.toml").readAllBytes(),
                StandardCharsets.UTF_8);
        Matcher version = Pattern.compile("(?m)^version\\s*=\\s*\"(.+)\"").matcher(toml);
        return version.find() ? version.group(1) : "0";
    }
}
