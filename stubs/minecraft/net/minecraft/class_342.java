// Stand-in for Minecraft 1.20.1's TextFieldWidget (not the real game): a one-line text field that
// really edits its text (typing at the cursor, Backspace, Delete, arrows, Home, End, a maximum
// length), tells its change listener of every change, and draws its text, or its placeholder when
// empty and unfocused.
package net.minecraft;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class class_342 extends class_339 {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    @Nullable
    private Consumer<String> changedListener;
    @Nullable
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /** TextFieldWidget.getText */
    public String method_1882() {
        return text;
    }

    /** TextFieldWidget.setText: cut to the maximum length, cursor at the end. */
    public void method_1852(String text) {
        // A null text empties the field here; the game's field ignores it, because its default
        // text predicate rejects null.
        String value = text == null ? "" : text;
        this.text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        this.cursor = this.text.length();
        changed();
    }

    /** TextFieldWidget.setMaxLength: a longer text is cut. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, text.length());
            changed();
        }
    }

    /** TextFieldWidget.setEditable */
    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    /** TextFieldWidget.setChangedListener */
    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    /** TextFieldWidget.setPlaceholder */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    /** TextFieldWidget.isVisible */
    public boolean method_1885() {
        return field_22764;
    }

    /** TextFieldWidget.setVisible */
    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    /** TextFieldWidget.tick: the stand-in has no cursor blink to advance. */
    public void method_1865() {
    }

    private boolean takesInput() {
        return field_22764 && editable && method_25370();
    }

    /** Element.charTyped: inserted at the cursor while visible, editable and focused. */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!takesInput() || chr == '\u00a7' || chr < ' ' || chr == 127) {
            return false;
        }
        int room = maxLength - text.length();
        if (room > 0) {
            text = text.substring(0, cursor) + chr + text.substring(cursor);
            cursor++;
            changed();
        }
        return true;
    }

    /** Element.keyPressed: the editing keys, while visible, editable and focused. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!takesInput()) {
            return false;
        }
        // No selection, clipboard or word-jump keys here, unlike the game.
        switch (keyCode) {
            case KEY_BACKSPACE:
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                    changed();
                }
                return true;
            case KEY_DELETE:
                if (cursor < text.length()) {
                    text = text.substring(0, cursor) + text.substring(cursor + 1);
                    changed();
                }
                return true;
            case KEY_LEFT:
                cursor = Math.max(0, cursor - 1);
                return true;
            case KEY_RIGHT:
                cursor = Math.min(text.length(), cursor + 1);
                return true;
            case KEY_HOME:
                cursor = 0;
                return true;
            case KEY_END:
                cursor = text.length();
                return true;
            default:
                return false;
        }
    }

    /**
     * Element.mouseClicked: while visible, a click inside focuses the field (a left click also puts
     * the cursor under the pointer) and a click outside unfocuses it.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22764) {
            return false;
        }
        boolean inside = mouseX >= method_46426() && mouseX < method_46426() + field_22758
                && mouseY >= method_46427() && mouseY < method_46427() + field_22759;
        method_25365(inside);
        if (inside && button == 0) {
            // No horizontal scroll here; the game adds the index of its first visible character.
            int offset = (int) mouseX - (method_46426() + 4);
            int index = 0;
            while (index < text.length() && textRenderer.method_1727(text.substring(0, index + 1)) <= offset) {
                index++;
            }
            cursor = index;
            return true;
        }
        return false;
    }

    /** ClickableWidget.renderButton: the text, or the placeholder when empty and unfocused. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int textX = method_46426() + 4;
        int textY = method_46427() + (field_22759 - 8) / 2;
        if (!text.isEmpty()) {
            // The whole text is recorded; the game draws only what fits, plus border, cursor and
            // selection.
            context.method_27535(textRenderer, class_2561.method_43470(text), textX, textY, editable ? 0xE0E0E0 : 0x707070);
        } else if (placeholder != null && !method_25370() && !placeholder.getString().isEmpty()) {
            context.method_27535(textRenderer, placeholder, textX, textY, 0x707070);
        }
    }

    /** ClickableWidget.appendClickableNarrations */
    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }

    private void changed() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }
}
