/*
 * Draws a toggle row: a 20-pixel box from the checkbox sheet plus a label, or a translucent fill
 * and a muted label while disabled. Pressing flips the state and passes the new value to the
 * change consumer, but only while enabled. setChecked changes the state without calling the
 * consumer.
 */
package mc.ardacraft.ardaregions.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_4587;
import net.minecraft.class_6382;

/**
 * Styled checkbox with disabled visual and gated {@link #onChange} callback.
 */
public class RegionsCheckbox extends class_4264 {

    private class_2561 label;
    private boolean checked;
    /** Mirrors the widget's active flag for disabled styling. */
    private boolean enabled;
    private final Consumer<Boolean> onChange;

    public RegionsCheckbox(int x, int y, int boxSize, int rowWidth,
            class_2561 label,
            boolean checked,
            boolean enabled,
            Consumer<Boolean> onChange) {
        // The row is at least 20 pixels tall so the sprite fits. The superclass gets empty text,
        // and label holds what is drawn.
        super(x, y, rowWidth, Math.max(boxSize, 20), class_2561.method_43473());
        this.label = label;
        this.checked = checked;
        this.enabled = enabled;
        this.onChange = onChange;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.field_22763 = enabled;
    }

    @Override
    public void method_25306() {
        if (!this.enabled)
            return;
        this.checked = !this.checked;
        if (this.onChange != null) {
            this.onChange.accept(this.checked);
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int bx = this.method_46426();
        int by = this.method_46427();
        // Given the constructor's minimum height, this is 20: boxSize 16 gives height 20 and box
        // 20, with the label drawn 6 pixels to the right of it.
        int box = Math.min(this.field_22759, 20);

        class_327 font = class_310.method_1551().field_1772;

        // When disabled, the fill replaces the sprite, drawn 2 forward in depth with shader alpha
        // 0.7. The color returns to opaque before the label is drawn, and the return skips the
        // sprite.
        if (!this.enabled) {
            class_4587 matrices = context.method_51448();
            matrices.method_22903();
            matrices.method_46416(0.0F, 0.0F, 2.0F);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.7F);
            context.method_25294(bx, by, bx + box, by + box, 0x5A2A2624);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            matrices.method_22909();
            int textY = by + (this.field_22759 - font.field_2000) / 2;
            context.method_27535(font, this.label, bx + box + 6, textY, RegionsUiTheme.LABEL_MUTED);
            return;
        }

        // Selects one of four 20x20 cells in the 64x64 sheet: u is 20 when hovered and v is 20
        // when checked, so a hovered, checked box samples (20, 20).
        float u = this.method_49606() ? 20.0F : 0.0F;
        float v = this.checked ? 20.0F : 0.0F;
        context.method_25293(RegionsGuiTextures.CHECKBOX, bx, by, box, box, u, v, 20, 20, 64, 64);

        int textY = by + (this.field_22759 - font.field_2000) / 2;
        context.method_27535(font, this.label, bx + box + 6, textY, RegionsUiTheme.FIELD_TEXT);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A disabled box reports the click as unhandled without reaching the superclass.
        if (!this.enabled)
            return false;
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    protected boolean method_25351(int button) {
        return button == 0;
    }

    public void setLabel(class_2561 newLabel) {
        this.label = newLabel;
        // Also replaces the superclass's message, which the constructor left empty.
        this.method_25355(newLabel);
    }
}
