// Stand-in for Minecraft 1.20.1's RegistryKey (not the real game): the key of a world.
package net.minecraft;

public class class_5321<T> {
    private final class_2960 value;

    public class_5321(class_2960 value) {
        this.value = value;
    }

    /** RegistryKey.getValue */
    public class_2960 method_29177() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Only the value is compared; Minecraft's keys also differ by registry.
        return o instanceof class_5321<?> other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
