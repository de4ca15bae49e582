// Stand-in for Minecraft 1.20.1's CheckboxWidget (not the real game): a box that a press checks or
// unchecks; its label is drawn beside the 20-pixel box.
package net.minecraft;

public class class_4286 extends class_4264 {
    private boolean checked;

    public class_4286(int x, int y, int width, int height, class_2561 message, boolean checked) {
        super(x, y, width, height, message);
        this.checked = checked;
    }

    /** PressableWidget.onPress */
    @Override
    public void method_25306() {
        checked = !checked;
    }

    /** CheckboxWidget.isChecked */
    public boolean method_20372() {
        return checked;
    }

    /** ClickableWidget.renderButton: the label to the right of the box. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the label is drawn; Minecraft's CheckboxWidget also draws the box texture.
        class_310 client = class_310.method_1551();
        if (client == null || message == null || message.getString().isEmpty()) {
            return;
        }
        context.method_27535(client.field_1772, message, method_46426() + 24,
                method_46427() + (field_22759 - 8) / 2, 0xE0E0E0);
    }
}
