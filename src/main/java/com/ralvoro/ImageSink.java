package com.ralvoro;

/**
 * Where a rendered image's draw calls land.
 */
public interface ImageSink {
    /**
     * The pixel density this sink draws at, in pixels per block.
     */
    float pixelsPerBlock();

    /** Accepts one image at the given block-space origin. */
    void accept(SampleImage image, double originX, double originZ);
}
