// Stand-in for Minecraft 1.20.1's Resource (not the real game): a file of a resource pack.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
    private final InputSupplier supplier;

    public class_3298(InputSupplier supplier) {
        this.supplier = supplier;
    }

    /** Resource.getInputStream */
    public InputStream method_14482() throws IOException {
        return supplier.get();
    }

    @FunctionalInterface
    public interface InputSupplier {
        InputStream get() throws IOException;
    }
}
