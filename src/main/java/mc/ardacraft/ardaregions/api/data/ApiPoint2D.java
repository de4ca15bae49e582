package mc.ardacraft.ardaregions.api.data;

/**
 * Immutable 2D point on the XZ plane.
 */
public final class ApiPoint2D {

    private final double x;
    private final double z;

    /**
     * Creates a new point.
     *
     * @param x World X coordinate
     * @param z World Z coordinate
     */
    public ApiPoint2D(double x, double z) {
        this.x = x;
        this.z = z;
    }

    /**
     * Gets the world X coordinate.
     * @return X in blocks
     */
    public double getX() {
        return x;
    }

    /**
     * Gets the world Z coordinate.
     * @return Z in blocks
     */
    public double getZ() {
        return z;
    }
}
