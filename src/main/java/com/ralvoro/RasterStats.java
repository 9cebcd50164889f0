/*
 * Tallies what one scan met, as plain mutable ints that the scanning code bumps directly. Zero
 * them with reset before a scan, then read them back once as a single log line through summary.
 */
package com.ralvoro;

/**
 * Scan-wide counters, reset per scan and reported through {@link #summary}.
 */
final class RasterStats {
    int loadedChunks;
    int unloadedChunks;
    int emptyChunks;
    int plotSamples;
    int contraptionEntities;
    int contraptionEmpty;
    int contraptionSamples;
    /** Blur coverage samples. */
    int blurSamples;
    /** Samples whose height had to be clamped. */
    int clampedSamples;
    int contraptionErrors;

    /**
     * Zeroes all ten counters; skipping it before a scan mixes earlier totals into the summary.
     */
    void reset() {
        loadedChunks = 0;
        unloadedChunks = 0;
        emptyChunks = 0;
        plotSamples = 0;
        contraptionEntities = 0;
        contraptionEmpty = 0;
        contraptionSamples = 0;
        blurSamples = 0;
        clampedSamples = 0;
        contraptionErrors = 0;
    }

    /** "chunks=N, plotSamples=M, ..." for the scan summary; optional counters are omitted when zero. */
    String summary() {
        StringBuilder sb = new StringBuilder(96);
        sb.append("chunks=").append(loadedChunks);
        // Unloaded and empty chunk counts attach in parentheses, e.g. 12 loaded and 3 unloaded
        // gives "chunks=12 (+3 unloaded)".
        if (unloadedChunks > 0)
            sb.append(" (+").append(unloadedChunks).append(" unloaded)");
        if (emptyChunks > 0)
            sb.append(" (+").append(emptyChunks).append(" empty)");
        sb.append(", plotSamples=").append(plotSamples);
        // Contraption entity and sample counts always print, even at zero; the later counters only
        // when positive.
        sb.append(", contraptions=").append(contraptionEntities);
        sb.append(", contraptionSamples=").append(contraptionSamples);
        if (blurSamples > 0)
            sb.append(", blurSamples=").append(blurSamples);
        if (contraptionEmpty > 0)
            sb.append(", contraptionEmpty=").append(contraptionEmpty);
        if (clampedSamples > 0)
            sb.append(", clampedSamples=").append(clampedSamples);
        if (contraptionErrors > 0)
            sb.append(", contraptionErrors=").append(contraptionErrors);
        return sb.toString();
    }
}
