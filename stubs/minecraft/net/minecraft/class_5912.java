// Stand-in for Minecraft 1.20.1's ResourceFactory (not the real game).
package net.minecraft;

import java.util.Optional;

@FunctionalInterface
public interface class_5912 {
    /** ResourceFactory.getResource */
    Optional<class_3298> method_14486(class_2960 id);
}
