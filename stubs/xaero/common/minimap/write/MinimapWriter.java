package xaero.common.minimap.write;

/** Stand-in for Xaero's Minimap's MinimapWriter: the cave start Y loaded, Integer.MAX_VALUE when not caving. */
public class MinimapWriter {
    /**
     * Nothing here changes it, so this always reads as not caving; Xaero's writer updates it.
     */
    private int loadedCaving = Integer.MAX_VALUE;

    public int getLoadedCaving() {
        return loadedCaving;
    }
}
