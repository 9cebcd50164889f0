package xaero.common.minimap;

import xaero.common.minimap.write.MinimapWriter;

/** Stand-in for Xaero's Minimap's MinimapProcessor: only its writer, which the minimap hook reads. */
public class MinimapProcessor {
    private final MinimapWriter minimapWriter = new MinimapWriter();

    public MinimapWriter getMinimapWriter() {
        return minimapWriter;
    }
}
