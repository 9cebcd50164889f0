/*
 * Stores blocks in chunks that getChunk, setBlock and setBlockEntity create on first use, while
 * reads treat a missing chunk as air; it also keeps block light per position and a flat entity
 * list.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for Minecraft's Level: a dimension's chunks of blocks, its block light, its entities and its
 * clock. Heights and look-ups are answered from what was placed.
 */
public class Level implements BlockGetter {
    private static final ResourceLocation DIMENSION = ResourceLocation.fromNamespaceAndPath("minecraft", "dimension");
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));

    private final ResourceKey<Level> dimension;
    private final int minBuildHeight;
    private final int height;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, Integer> blockLight = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private long gameTime;
    protected long dayTime;

    public Level(ResourceKey<Level> dimension, int minBuildHeight, int height) {
        this.dimension = dimension;
        this.minBuildHeight = minBuildHeight;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** One game tick. */
    public void tick() {
        gameTime++;
        dayTime++;
    }

    @Override
    public int getMinBuildHeight() {
        return minBuildHeight;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new ChunkPos(chunkX, chunkZ), pos -> new LevelChunk(this, pos));
    }

    private LevelChunk loadedChunk(int blockX, int blockZ) {
        return chunks.get(new ChunkPos(blockX >> 4, blockZ >> 4));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.getX(), pos.getZ());
        return chunk == null ? Block.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = loadedChunk(pos.getX(), pos.getZ());
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockEntity(blockEntity);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // Always empty, unlike Minecraft, which takes the fluid from the block state at pos.
        return FluidState.EMPTY;
    }

    /** The Y just above the column's highest block, or the build floor for an empty or unloaded column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = loadedChunk(x, z);
        return chunk == null ? minBuildHeight : chunk.getHeight(type, x & 15, z & 15);
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Sky light is fixed at 15 and block light is only what setBlockLight stored, unlike
        // Minecraft, whose light engine computes both.
        return layer == LightLayer.BLOCK ? blockLight.getOrDefault(pos.asLong(), 0) : 15;
    }

    public void setBlockLight(BlockPos pos, int light) {
        blockLight.put(pos.asLong(), light);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return entities.stream().filter(e -> e != except && e.getBoundingBox().intersects(box) && filter.test(e)).toList();
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
