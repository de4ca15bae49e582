package mc.ardacraft.ardaregions.data;

/**
 * A 2D point on the horizontal plane, in world X and Z block coordinates.
 */
public class Point2D {
    public final double x;
    public final double z;

    /**
     * Creates a new point.
     *
     * @param x The world X coordinate
     * @param z The world Z coordinate
     */
    public Point2D(double x, double z) {
        this.x = x;
        this.z = z;
    }
}
