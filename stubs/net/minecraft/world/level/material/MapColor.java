/*
 * Shades a 0xRRGGBB colour by brightness into 0xAABBGGRR as Minecraft does, but has no LOWEST
 * brightness and no colour ids.
 */
package net.minecraft.world.level.material;

/** Stand-in for Minecraft's MapColor: a block's colour on a map, shaded by brightness. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x70A040);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WOOD = new MapColor(0x8F7040);
    public static final MapColor METAL = new MapColor(0xA0A0A0);
    public static final MapColor COLOR_RED = new MapColor(0xA03030);
    public static final MapColor COLOR_BLUE = new MapColor(0x3050B0);
    public static final MapColor COLOR_YELLOW = new MapColor(0xE0E030);

    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255);

        final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }

    /** 0xRRGGBB. */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }

    /** The shaded colour packed as 0xAABBGGRR, or 0 for {@link #NONE}. */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE)
            return 0;
        int red = (col >> 16 & 0xFF) * brightness.modifier / 255;
        int green = (col >> 8 & 0xFF) * brightness.modifier / 255;
        int blue = (col & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | blue << 16 | green << 8 | red;
    }
}
