/*
 * Wraps the inherited text box with an enabled switch, inline validation and a change listener.
 * Validation stays silent until the field first loses focus, by blur or Enter. From then on, every
 * setText and every key or character the superclass accepts revalidates and stores the error that
 * render draws below the field. While disabled, the field refuses focus, keys, characters and
 * clicks, shows a "Disabled" tooltip and is covered by a backdrop. resetValidation returns the
 * field to the silent state.
 */
package mc.ardacraft.ardaregions.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7529;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;

/**
 * Themed text input: disabled state, inline validation, optional change hook.
 */
public class RegionsInputField extends class_7529 {
    /** Unified enabled / read-only flag (see {@link #isEnabled()}). */
    private boolean enabled;
    private final TextValidator validator;
    private String errorMessage;
    private boolean hasValidatedOnce;
    private Runnable textChangedListener;

    public RegionsInputField(class_327 textRenderer, int x, int y, int width, int height,
            class_2561 title, class_2561 placeholder, TextValidator validator, boolean enabled) {
        // A null title becomes empty text before reaching the superclass.
        super(textRenderer, x, y, width, height, placeholder, title != null ? title : class_2561.method_43473());
        this.validator = validator;
        this.errorMessage = null;
        this.hasValidatedOnce = false;
        this.enabled = enabled;
        if (!enabled) {
            // Goes through disable so a field created disabled also gets the focus clear and the
            // tooltip.
            disable();
        }
    }

    public void setTextChangedListener(Runnable listener) {
        this.textChangedListener = listener;
    }

    private void notifyTextChanged() {
        if (this.textChangedListener != null) {
            this.textChangedListener.run();
        }
    }

    @Override
    public void method_44400(String text) {
        super.method_44400(text);
        notifyTextChanged();
        // Before the first blur, setText only notifies the listener, without validating.
        if (hasValidatedOnce) {
            validateText();
        }
    }

    @Override
    public void method_25365(boolean focused) {
        // A disabled field may lose focus but never gain it.
        if (!enabled && focused) {
            return;
        }
        // Validation starts once the field first loses focus
        if (method_25370() && !focused) {
            // Checked before the superclass call, while the field still reports its old focus, so
            // only a change from focused to unfocused validates.
            hasValidatedOnce = true;
            validateText();
        }
        super.method_25365(focused);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!enabled) {
            return false;
        }
        boolean r = super.method_25400(chr, modifiers);
        if (r) {
            notifyTextChanged();
            if (hasValidatedOnce) {
                validateText();
            }
        }
        return r;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!enabled) {
            return false;
        }
        // Enter is consumed as a blur, which triggers validation, and never reaches the
        // superclass.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            method_25365(false);
            return true;
        }

        boolean r = super.method_25404(keyCode, scanCode, modifiers);
        // The listener and validation run only when the superclass reports the key as handled.
        if (r) {
            notifyTextChanged();
            if (hasValidatedOnce) {
                validateText();
            }
        }
        return r;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        if (!enabled) {
            class_4587 matrices = context.method_51448();
            matrices.method_22903();
            // When disabled, a backdrop drawn after the normal render, 2 forward in depth at
            // shader alpha 0.7, covers the field; the return hides any error message.
            matrices.method_46416(0.0F, 0.0F, 2.0F);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.7F);
            context.method_25294(method_46426(), method_46427(),
                    method_46426() + this.field_22758, method_46427() + this.field_22759,
                    RegionsUiTheme.INPUT_FIELD_BACKDROP);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            matrices.method_22909();
            return;
        }

        if (errorMessage != null && !errorMessage.isEmpty()) {
            int errorX = method_46426();
            int errorY = method_46427() + this.field_22759 + 2;

            class_327 textRenderer = class_310.method_1551().field_1772;
            context.method_51448().method_22903();
            context.method_51448().method_22905(0.85f, 0.85f, 1.0f);
            context.method_27535(textRenderer, class_2561.method_43470(errorMessage),
                    (int) (errorX / 0.85), (int) (errorY / 0.85), RegionsUiTheme.ERROR_TEXT);
            context.method_51448().method_22909();
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!this.isEnabled()) {
            return false;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    public void enable() {
        this.enabled = true;
        // Clears the "Disabled" tooltip that disable installs.
        method_47400(null);
    }

    public void disable() {
        this.enabled = false;
        method_25365(false);
        method_47400(class_7919.method_47407(class_2561.method_43470("Disabled")));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean validateText() {
        try {
            // Runs the validator on the current text even before the first blur. It does not set
            // hasValidatedOnce, so later edits still skip validation until a blur.
            validator.validate(method_44405());
            errorMessage = null;
            return true;
        } catch (TextValidationError e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    public void resetValidation() {
        errorMessage = null;
        hasValidatedOnce = false;
    }

    public void reset() {
        // setText may revalidate and fire the listener, but resetValidation afterwards clears any
        // resulting error.
        method_44400("");
        resetValidation();
    }

    public void reset(String text) {
        method_44400(text);
        resetValidation();
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
