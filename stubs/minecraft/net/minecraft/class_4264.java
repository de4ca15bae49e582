// Stand-in for Minecraft 1.20.1's PressableWidget (not the real game): a widget pressed by a
// click it takes; it draws its message centred on itself.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** PressableWidget.onPress */
    public abstract void method_25306();

    /** Element.mouseClicked: a click the widget takes presses it. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) {
            method_25306();
            return true;
        }
        return false;
    }

    /** ClickableWidget.renderButton: the message, centred (an empty message draws nothing). */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the message is drawn; Minecraft's PressableWidget also draws the button's
        // background texture.
        class_310 client = class_310.method_1551();
        if (client == null || message == null || message.getString().isEmpty()) {
            return;
        }
        class_327 textRenderer = client.field_1772;
        int color = field_22763 ? 0xFFFFFF : 0xA0A0A0;
        context.method_27534(textRenderer, message, method_46426() + field_22758 / 2,
                method_46427() + (field_22759 - 8) / 2, color);
    }

    /** ClickableWidget.appendClickableNarrations */
    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
