package mc.ardacraft.ardaregions.client.render;

/**
 * Abstracts the vertex output so geometry builders don't care
 * how the vertices are drawn.
 */

public interface RegionRenderSink {
    RegionRenderSink color(float r, float g, float b, float a);
    /**
     * Coordinates arriving through RegionRenderContext are already relative to the camera once
     * init has run.
     */
    RegionRenderSink vertex(double x, double y, double z);

    // Line helpers
    RegionRenderSink beginLineLoop();
    /**
     * Each begin call should be paired with its matching end call before flush.
     */
    RegionRenderSink endLineLoop();

    RegionRenderSink beginLines();
    RegionRenderSink endLines();

    // Quad helpers
    RegionRenderSink beginQuads();
    RegionRenderSink endQuads();

    /** Commit/flush if the sink needs it. */
    void flush();
}
