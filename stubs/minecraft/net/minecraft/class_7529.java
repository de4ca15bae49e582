// Stand-in for Minecraft 1.20.1's EditBoxWidget (not the real game): an edit box holding a text;
// typed characters are appended and Backspace removes the last one while it is visible and focused;
// it draws its text, or its placeholder when empty and unfocused.
package net.minecraft;

public class class_7529 extends class_7528 {
    private static final int KEY_BACKSPACE = 259;

    private final class_327 textRenderer;
    private final class_2561 placeholder;
    private String text = "";

    public class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
        this.placeholder = placeholder;
    }

    /** EditBoxWidget.setText */
    public void method_44400(String text) {
        this.text = text == null ? "" : text;
    }

    /** EditBoxWidget.getText */
    public String method_44405() {
        return text;
    }

    /** Element.charTyped: appended while visible and focused. */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || chr == '\u00a7' || chr < ' ' || chr == 127) {
            return false;
        }
        // Characters always go at the end; Minecraft's EditBoxWidget inserts at the cursor,
        // replacing any selection.
        text = text + chr;
        return true;
    }

    /** Element.keyPressed: Backspace removes the last character while visible and focused. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (field_22764 && method_25370() && keyCode == KEY_BACKSPACE) {
            if (!text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /** ClickableWidget.renderButton: the text, or the placeholder when empty and unfocused. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int textX = method_46426() + 4;
        int textY = method_46427() + 4;
        if (!text.isEmpty()) {
            context.method_27535(textRenderer, class_2561.method_43470(text), textX, textY, 0xE0E0E0);
        } else if (placeholder != null && !method_25370() && !placeholder.getString().isEmpty()) {
            context.method_27535(textRenderer, placeholder, textX, textY, 0x707070);
        }
    }

    /** ClickableWidget.appendClickableNarrations */
    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
