// Stand-in for Minecraft 1.20.1's MinecraftClient (not the real game): the one client of the host,
// with its player, world, open screen, window, text renderer, textures, resources and task queue.
package net.minecraft;

import java.io.InputStream;
import java.util.Optional;

import host.Console;

public class class_310 extends class_1255<Runnable> {
    private static class_310 instance;

    /** MinecraftClient.player */
    public class_746 field_1724;
    /** MinecraftClient.world */
    public class_638 field_1687;
    /** MinecraftClient.currentScreen */
    public class_437 field_1755;
    /** MinecraftClient.textRenderer */
    public final class_327 field_1772 = new class_327();
    /** MinecraftClient.options */
    public final class_315 field_1690 = new class_315();
    /** MinecraftClient.gameRenderer */
    public final class_757 field_1773 = new class_757();
    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    private final class_3300 resourceManager = id -> {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        if (class_310.class.getClassLoader().getResource(path) == null) {
            return Optional.empty();
        }
        return Optional.of(new class_3298(() -> {
            InputStream stream = class_310.class.getClassLoader().getResourceAsStream(path);
            if (stream == null) {
                throw new java.io.FileNotFoundException(path);
            }
            return stream;
        }));
    };

    public class_310() {
        instance = this;
    }

    /** MinecraftClient.getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** MinecraftClient.getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** MinecraftClient.setScreen: the old screen is removed, the new one initialised at the window's scaled size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        // A null screen stays null here; the game opens the title screen instead when no world is
        // loaded.
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
        Console.print("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }

    /** MinecraftClient.getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** MinecraftClient.getResourceManager */
    public class_3300 method_1478() {
        return resourceManager;
    }
}
