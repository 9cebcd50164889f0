package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.List;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Stand-in for Sable's ClientLevelPlot: the chunks of the level a sub-level's blocks live in, and their bounds. */
public class ClientLevelPlot {
    private final List<PlotChunkHolder> chunks;

    public ClientLevelPlot(List<PlotChunkHolder> chunks) {
        this.chunks = chunks;
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        return chunks;
    }

    /** The box around every block of the plot's synced chunks; (0,0,0)..(-1,-1,-1) when there is none. */
    public BoundingBox3ic getBoundingBox() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (PlotChunkHolder holder : chunks) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null)
                continue;
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                if (sections[i].hasOnlyAir())
                    continue;
                int baseY = chunk.getMinBuildHeight() + i * 16;
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        for (int x = 0; x < 16; x++) {
                            if (sections[i].getBlockState(x, y, z).isAir())
                                continue;
                            minX = Math.min(minX, chunk.getPos().getMinBlockX() + x);
                            maxX = Math.max(maxX, chunk.getPos().getMinBlockX() + x);
                            minY = Math.min(minY, baseY + y);
                            maxY = Math.max(maxY, baseY + y);
                            minZ = Math.min(minZ, chunk.getPos().getMinBlockZ() + z);
                            maxZ = Math.max(maxZ, chunk.getPos().getMinBlockZ() + z);
                        }
                    }
                }
            }
        }
        return minX > maxX ? new BoundingBox3ic(0, 0, 0, -1, -1, -1) : new BoundingBox3ic(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
