// Stand-in for Minecraft 1.20.1's Entity (not the real game): position, world, id and name.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private final UUID uuid;
    private final String name;
    private class_1937 world;
    private double x;
    private double y;
    private double z;

    protected class_1297(class_1937 world, UUID uuid, String name) {
        this.world = world;
        this.uuid = uuid;
        this.name = name;
    }

    /** The host's part: moves the entity. */
    public void setPos(double x, double y, double z) {
        // Only the three coordinates are stored; the game's entity also keeps a bounding box and
        // block position, which this stub derives on demand instead.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Entity.getServer */
    public MinecraftServer method_5682() {
        return world.method_8503();
    }

    /** Entity.getUuid */
    public UUID method_5667() {
        return uuid;
    }

    /** Entity.getBlockPos */
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Entity.getX */
    public double method_23317() {
        return x;
    }

    /** Entity.getY */
    public double method_23318() {
        return y;
    }

    /** Entity.getZ */
    public double method_23321() {
        return z;
    }

    /** Entity.getBlockY */
    public int method_31478() {
        return (int) Math.floor(y);
    }

    /** Entity.getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** Entity.getWorld */
    public class_1937 method_37908() {
        return world;
    }

    /** Entity.hasPermissionLevel */
    public boolean method_5687(int level) {
        return false;
    }
}
