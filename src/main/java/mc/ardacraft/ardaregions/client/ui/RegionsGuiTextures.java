package mc.ardacraft.ardaregions.client.ui;

import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Shared GUI texture identifiers (vanilla sheets + mod assets). */
public final class RegionsGuiTextures {
    public static final class_2960 WIDGETS = new class_2960("textures/gui/widgets.png");
    public static final class_2960 CHECKBOX = new class_2960("textures/gui/checkbox.png");
    /**
     * Parchment-style background; registry path from {@code assets/arda-regions/textures/…}.
     */
    public static final class_2960 PAPER_TEXTURE =
        new class_2960("arda-regions", "textures/gui/paper_texture.png");
    /** Vanilla stand-in when {@link #PAPER_TEXTURE} is not available. */
    public static final class_2960 PAPER_TEXTURE_FALLBACK =
        new class_2960("minecraft", "textures/gui/book.png");

    /**
     * A null client yields the vanilla book texture.
     */
    public static class_2960 resolvePaperTexture(class_310 client) {
        if (client == null) {
            return PAPER_TEXTURE_FALLBACK;
        }
        // Asks the resource manager whether the mod texture exists, so a missing asset falls back
        // instead of drawing a missing-texture sprite.
        if (client.method_1478().method_14486(PAPER_TEXTURE).isPresent()) {
            return PAPER_TEXTURE;
        }
        return PAPER_TEXTURE_FALLBACK;
    }

    private RegionsGuiTextures() {
    }
}
