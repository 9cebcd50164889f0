package com.ralvoro;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;

/**
 * Rendering of captured terrain samples into a registered {@link DynamicTexture}.
 *
 * <ul>
 *   <li><b>Texture reuse.</b> The texture is only reallocated when the composed size changes;
 *       otherwise its pixels are rewritten in place.</li>
 *   <li><b>Column-max.</b> Each cell keeps the HIGHEST sample whose footprint covers it.</li>
 *   <li><b>Occlusion cull.</b> Cells above the visible height, or lying under a higher surface
 *       reported by the {@link HeightSampler}, are left empty.</li>
 *   <li><b>Hillshade.</b> A cell higher than its north neighbour is drawn brighter, a lower one
 *       darker.</li>
 *   <li><b>Blurred see-through blocks.</b> {@link BlurSample}s are accumulated per cell and blended
 *       over the terrain colour.</li>
 * </ul>
 */
final class SampleImage implements AutoCloseable {

    /**
     * One captured terrain sample: a world position, its surface colour, the block light (0-15)
     * and the horizontal half-size of the footprint it covers.
     */
    record Sample(double x, double y, double z, MapColor color, int blockLight,
                  double halfX, double halfZ) {}

    /**
     * A see-through-block sample: a packed colour, the block light (0-15), its blend
     * {@code weight} and the horizontal half-size of its footprint.
     */
    record BlurSample(double x, double y, double z, int color, int blockLight, float weight,
                      double halfX, double halfZ) {}

    /**
     * Terrain-top lookup the composer uses to hide samples lying beneath a higher surface.
     */
    interface HeightSampler {
        double surfaceTopY(int worldX, int worldZ);
    }

    private final ResourceLocation location;
    private DynamicTexture texture;
    private double relMinX;
    private double relMinZ;
    private int width;
    private int depth;
    private boolean hasContent;

    SampleImage(ResourceLocation location) {
        this.location = location;
    }

    ResourceLocation location() {
        return location;
    }

    /** True when this image holds composed samples and is safe to hand to the renderer. */
    boolean hasContent() {
        return hasContent && texture != null;
    }

    /** X of the image's min corner. */
    double relMinX() {
        return relMinX;
    }

    /** Z of the image's min corner. */
    double relMinZ() {
        return relMinZ;
    }

    int width() {
        return width;
    }

    int depth() {
        return depth;
    }

    /**
     * RGBA-pixel snapshot of this image, row by row. Null when there's nothing to snapshot.
     */
    int[] snapshot() {
        if (!hasContent()) return null;
        NativeImage pixels = texture.getPixels();
        if (pixels == null) return null;
        // The snapshot is row-major, width * depth ints, the layout restore expects.
        int[] out = new int[width * depth];
        for (int iz = 0; iz < depth; iz++) {
            for (int ix = 0; ix < width; ix++) {
                out[iz * width + ix] = pixels.getPixelRGBA(ix, iz);
            }
        }
        return out;
    }

    /**
     * Restore a previously {@link #snapshot()}d image into this image. Returns false if the size
     * is not positive or {@code pixels} is null or doesn't match {@code w*d}.
     */
    boolean restore(int[] pixels, int w, int d, double storedRelMinX, double storedRelMinZ) {
        if (w <= 0 || d <= 0 || pixels == null || pixels.length != w * d) return false;
        // Restore always rebuilds the texture, even when the size is unchanged.
        releaseTexture();
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, w, d, true);
        texture = new DynamicTexture(image);
        Minecraft.getInstance().getTextureManager().register(location, texture);
        width = w;
        depth = d;
        for (int iz = 0; iz < d; iz++) {
            for (int ix = 0; ix < w; ix++) {
                image.setPixelRGBA(ix, iz, pixels[iz * w + ix]);
            }
        }
        // Pixels reach the GPU only on upload, so this must follow the fill.
        texture.upload();
        relMinX = storedRelMinX;
        relMinZ = storedRelMinZ;
        hasContent = true;
        return true;
    }

    /** Drop the GPU texture and mark empty. Idempotent. */
    void clear() {
        releaseTexture();
        hasContent = false;
    }

    /**
     * Compose the opaque terrain samples plus the see-through {@code blurSamples} into this image
     * as column-max, occlusion-culled, lit pixels. Replaces prior content. Returns false if there
     * are no samples (the image is cleared) or the texture's pixels are unavailable.
     */
    boolean compose(List<Sample> samples, List<BlurSample> blurSamples, float skyBrightness,
                    HeightSampler occlusion, double maxVisibleY) {
        if (samples.isEmpty() && blurSamples.isEmpty()) {
            clear();
            return false;
        }
        int cellMinX = Integer.MAX_VALUE;
        int cellMinZ = Integer.MAX_VALUE;
        int cellMaxX = Integer.MIN_VALUE;
        int cellMaxZ = Integer.MIN_VALUE;
        for (Sample s : samples) {
            // Cells whose centres lie inside the sample's footprint.
            cellMinX = Math.min(cellMinX, (int) Math.ceil(s.x - s.halfX - 0.5));
            cellMinZ = Math.min(cellMinZ, (int) Math.ceil(s.z - s.halfZ - 0.5));
            // A footprint covers the cells whose centres (i + 0.5) lie within [x - half, x +
            // half]. For example, x = 10.5 with half = 0.5 gives ceil(9.5) = 10 and floor(10.5) =
            // 10, so only cell 10 is covered.
            cellMaxX = Math.max(cellMaxX, (int) Math.floor(s.x + s.halfX - 0.5));
            cellMaxZ = Math.max(cellMaxZ, (int) Math.floor(s.z + s.halfZ - 0.5));
        }
        for (BlurSample b : blurSamples) {
            cellMinX = Math.min(cellMinX, (int) Math.ceil(b.x - b.halfX - 0.5));
            cellMinZ = Math.min(cellMinZ, (int) Math.ceil(b.z - b.halfZ - 0.5));
            cellMaxX = Math.max(cellMaxX, (int) Math.floor(b.x + b.halfX - 0.5));
            cellMaxZ = Math.max(cellMaxZ, (int) Math.floor(b.z + b.halfZ - 0.5));
        }
        // The edge is capped at MAX_IMAGE_EDGE while the min corner stays fixed, so cells past the
        // cap on the max side are clipped by x1/z1 below and never drawn.
        int w = Math.min(cellMaxX - cellMinX + 1, MapConfig.MAX_IMAGE_EDGE);
        int d = Math.min(cellMaxZ - cellMinZ + 1, MapConfig.MAX_IMAGE_EDGE);

        double[] heights = new double[w * d];
        MapColor[] colors = new MapColor[w * d];
        int[] lights = new int[w * d];
        // Negative infinity lets the first sample reaching a cell always win. Cells no footprint
        // reaches keep a null colour and stay transparent.
        Arrays.fill(heights, Double.NEGATIVE_INFINITY);
        for (Sample s : samples) {
            // Fill every cell the footprint covers with column-max: each cell holds the highest
            // sample whose footprint reached it. Height AND color come from the same sample.
            int x0 = Math.max((int) Math.ceil(s.x - s.halfX - 0.5) - cellMinX, 0);
            int x1 = Math.min((int) Math.floor(s.x + s.halfX - 0.5) - cellMinX, w - 1);
            int z0 = Math.max((int) Math.ceil(s.z - s.halfZ - 0.5) - cellMinZ, 0);
            int z1 = Math.min((int) Math.floor(s.z + s.halfZ - 0.5) - cellMinZ, d - 1);
            for (int iz = z0; iz <= z1; iz++) {
                for (int ix = x0; ix <= x1; ix++) {
                    int idx = iz * w + ix;
                    // The comparison is strict, so between equal heights the sample earlier in the
                    // list keeps the cell.
                    if (s.y > heights[idx]) {
                        heights[idx] = s.y;
                        colors[idx] = s.color;
                        lights[idx] = s.blockLight;
                    }
                }
            }
        }

        // Per-cell terrain top, memoized; NaN = not looked up yet.
        double[] surfaceCache;
        if (occlusion != null) {
            surfaceCache = new double[w * d];
            // A sampler result of NaN is never cached, so it is fetched again on every use. NaN
            // also compares false, so it never hides anything.
            Arrays.fill(surfaceCache, Double.NaN);
        } else {
            surfaceCache = null;
        }

        // Blur accumulation: weighted colour sums of the see-through samples per cell.
        float[] blurW = null;
        float[] blurR = null;
        float[] blurG = null;
        float[] blurB = null;
        if (!blurSamples.isEmpty()) {
            blurW = new float[w * d];
            blurR = new float[w * d];
            blurG = new float[w * d];
            blurB = new float[w * d];
            for (BlurSample b : blurSamples) {
                // Samples above the visible height are skipped.
                if (b.y > maxVisibleY) {
                    continue;
                }
                // Blur colours are lit by the brighter of sky and block light before being
                // accumulated. Terrain gets the same treatment further down.
                int lit = scaleColor(b.color(), Math.max(skyBrightness, b.blockLight() / 15f));
                // c0 is the low byte of the packed 0xAABBGGRR value, and c2 the third byte.
                float c0 = lit & 0xFF;
                float c1 = (lit >> 8) & 0xFF;
                float c2 = (lit >> 16) & 0xFF;
                // Blur samples also fill their whole footprint.
                int x0 = Math.max((int) Math.ceil(b.x - b.halfX - 0.5) - cellMinX, 0);
                int x1 = Math.min((int) Math.floor(b.x + b.halfX - 0.5) - cellMinX, w - 1);
                int z0 = Math.max((int) Math.ceil(b.z - b.halfZ - 0.5) - cellMinZ, 0);
                int z1 = Math.min((int) Math.floor(b.z + b.halfZ - 0.5) - cellMinZ, d - 1);
                for (int iz = z0; iz <= z1; iz++) {
                    for (int ix = x0; ix <= x1; ix++) {
                        int idx = iz * w + ix;
                        // Skip cells where a visible opaque sample lies above the blur sample.
                        if (heights[idx] > b.y + 0.01
                                && heights[idx] <= maxVisibleY) {
                            continue;
                        }
                        // Skip cells where the occlusion surface lies above the blur sample.
                        if (surfaceCache != null
                                && surfaceAt(occlusion, surfaceCache, cellMinX, cellMinZ, w, ix, iz)
                                > b.y + 0.01) {
                            continue;
                        }
                        blurW[idx] += b.weight();
                        blurR[idx] += b.weight() * c0;
                        blurG[idx] += b.weight() * c1;
                        blurB[idx] += b.weight() * c2;
                    }
                }
            }
        }

        // Register (or reuse) the texture at the composed size, then fill it in place.
        if (texture == null || width != w || depth != d) {
            releaseTexture();
            NativeImage allocated = new NativeImage(NativeImage.Format.RGBA, w, d, true);
            texture = new DynamicTexture(allocated);
            Minecraft.getInstance().getTextureManager().register(location, texture);
            width = w;
            depth = d;
        }

        NativeImage image = texture.getPixels();
        // Returning here leaves relMinX/relMinZ and hasContent as they were.
        if (image == null) {
            return false;
        }
        // The arrays are row-major (idx = iz * w + ix), matching the pixel layout used by snapshot
        // and restore.
        for (int iz = 0; iz < d; iz++) {
            for (int ix = 0; ix < w; ix++) {
                int idx = iz * w + ix;
                MapColor color = colors[idx];
                // Drop cells above the visible height and cells lying under a higher surface.
                if (color != null && heights[idx] > maxVisibleY) color = null;
                if (color != null && surfaceCache != null
                        && surfaceAt(occlusion, surfaceCache, cellMinX, cellMinZ, w, ix, iz)
                        > heights[idx] + 0.01) {
                    color = null;
                }
                int rgb = 0;
                if (color != null) {
                    // Hillshade: lighter when taller, darker when lower than the neighbour to
                    // the north.
                    MapColor.Brightness brightness = MapColor.Brightness.NORMAL;
                    // The north neighbour is row iz - 1, so row 0 is always NORMAL. The check uses
                    // the neighbour's raw colour, so a neighbour culled in this pass still shades
                    // this cell.
                    if (iz > 0 && colors[idx - w] != null) {
                        double diff = heights[idx] - heights[idx - w];
                        if (diff > 0) brightness = MapColor.Brightness.HIGH;
                        else if (diff < 0) brightness = MapColor.Brightness.LOW;
                    }
                    // Block light 0-15 is mapped to 0-1; for example, 12 gives 0.8.
                    float blockLum = lights[idx] / 15f;
                    float lum = Math.max(skyBrightness, blockLum);
                    rgb = scaleColor(color.calculateRGBColor(brightness), lum);
                }
                // Blend the terrain toward the averaged blur color, with alpha capped at 0.85.
                if (blurW != null && blurW[idx] > 0.004f) {
                    float a = Math.min(blurW[idx], MapConfig.BLUR_MAX_ALPHA);
                    float invW = 1f / blurW[idx];
                    int b0 = (int) (blurR[idx] * invW);
                    int b1 = (int) (blurG[idx] * invW);
                    int b2 = (int) (blurB[idx] * invW);
                    // An rgb of 0 marks a cell left empty or culled above.
                    if (rgb == 0) {
                        // No surface here: the blur colour alone, with its weight as alpha.
                        rgb = ((int) (a * 255f) << 24) | (b2 << 16) | (b1 << 8) | b0;
                    } else {
                        int s0 = rgb & 0xFF;
                        int s1 = (rgb >> 8) & 0xFF;
                        int s2 = (rgb >> 16) & 0xFF;
                        // The terrain alpha byte is kept; only the three colour channels move
                        // toward the blur mean.
                        rgb = (rgb & 0xFF000000)
                                | (((int) (s2 * (1f - a) + b2 * a)) << 16)
                                | (((int) (s1 * (1f - a) + b1 * a)) << 8)
                                | ((int) (s0 * (1f - a) + b0 * a));
                    }
                }
                // Cells with no sample stay 0 (alpha-zero).
                image.setPixelRGBA(ix, iz, rgb);
            }
        }

        texture.upload();
        // The min corner is stored in whole cell units, the same units as surfaceAt's world
        // coordinates.
        relMinX = cellMinX;
        relMinZ = cellMinZ;
        hasContent = true;
        return true;
    }

    /** Lazily-cached column surface for the compose footprint (see surfaceCache). */
    private static double surfaceAt(HeightSampler occlusion, double[] cache,
                                    int cellMinX, int cellMinZ, int w, int ix, int iz) {
        int idx = iz * w + ix;
        double surface = cache[idx];
        if (Double.isNaN(surface)) {
            // World coordinates are the cell index offset by the composed min corner.
            surface = occlusion.surfaceTopY(cellMinX + ix, cellMinZ + iz);
            cache[idx] = surface;
        }
        return surface;
    }

    /** Scale a packed 0xAABBGGRR color's RGB by {@code scale}, preserving alpha bits. */
    static int scaleColor(int packed, float scale) {
        // Each channel is truncated toward zero; for example, 200 * 0.5 gives 100 and 201 * 0.5
        // also gives 100.
        int c0 = (int) ((packed & 0xFF) * scale);
        int c1 = (int) (((packed >> 8) & 0xFF) * scale);
        int c2 = (int) (((packed >> 16) & 0xFF) * scale);
        return (packed & 0xFF000000) | (c2 << 16) | (c1 << 8) | c0;
    }

    private void releaseTexture() {
        if (texture != null) {
            // Zeroing width and depth forces the next compose to allocate and register a fresh
            // texture.
            Minecraft.getInstance().getTextureManager().release(location);
            texture = null;
            width = 0;
            depth = 0;
        }
    }

    @Override
    public void close() {
        clear();
    }
}
