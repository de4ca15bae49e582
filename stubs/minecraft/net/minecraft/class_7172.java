// Stand-in for Minecraft 1.20.1's SimpleOption (not the real game): an option's value.
package net.minecraft;

public class class_7172<T> {
    /**
     * The value is fixed here; Minecraft's SimpleOption can change it through setValue.
     */
    private final T value;

    public class_7172(T value) {
        this.value = value;
    }

    /** SimpleOption.getValue */
    public T method_41753() {
        return value;
    }
}
