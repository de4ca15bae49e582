/*
 * Immutable description of one map image and where it sits in world coordinates, with helpers that
 * find the image file under a config directory. The constructor normalizes missing text values, so
 * id and name are never null or empty and the image path is never null. equals and hashCode
 * compare all seven fields.
 */
package mc.ardacraft.ardaregions.config;

import java.io.File;
import java.util.Objects;
import java.util.UUID;

/**
 * One map image layer and its alignment in world coordinates.
 */
public final class MapImageLayer {

    private final String id;
    private final String name;
    private final String imagePath;
    private final int worldSize;
    private final double worldX;
    private final double worldZ;
    private final boolean autoCalibrateBounds;

    public MapImageLayer(String id, String name, String imagePath, int worldSize, double worldX, double worldZ,
            boolean autoCalibrateBounds) {
        // A null or empty id gets a fresh random UUID, so two layers built without ids never
        // compare equal.
        this.id = id != null && !id.isEmpty() ? id : UUID.randomUUID().toString();
        this.name = name != null && !name.isEmpty() ? name : "Map";
        this.imagePath = imagePath != null ? imagePath : "";
        // The numeric values are stored as given, with no range check.
        this.worldSize = worldSize;
        this.worldX = worldX;
        this.worldZ = worldZ;
        this.autoCalibrateBounds = autoCalibrateBounds;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getWorldSize() {
        return worldSize;
    }

    public double getWorldX() {
        return worldX;
    }

    public double getWorldZ() {
        return worldZ;
    }

    public boolean isAutoCalibrateBounds() {
        return autoCalibrateBounds;
    }

    /** File on disk under {@code configDir}, or null if the path is empty or {@code configDir} is null. */
    public File resolveImageFile(File configDir) {
        if (imagePath == null || imagePath.isEmpty() || configDir == null) {
            return null;
        }
        return new File(configDir, imagePath);
    }

    public boolean hasResolvableImage(File configDir) {
        File f = resolveImageFile(configDir);
        // Needs an existing, readable regular file, so a directory at that path or an unreadable
        // file counts as having no image.
        return f != null && f.isFile() && f.canRead();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapImageLayer)) {
            return false;
        }
        MapImageLayer that = (MapImageLayer) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. This
        // matches the boxed Double equality that Objects.hash relies on in hashCode.
        return worldSize == that.worldSize
                && Double.compare(that.worldX, worldX) == 0
                && Double.compare(that.worldZ, worldZ) == 0
                && autoCalibrateBounds == that.autoCalibrateBounds
                && Objects.equals(id, that.id)
                && Objects.equals(name, that.name)
                && Objects.equals(imagePath, that.imagePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, imagePath, worldSize, worldX, worldZ, autoCalibrateBounds);
    }
}
