// Stand-in for Minecraft 1.20.1's ClickableWidget (not the real game): a rectangle with a message
// that takes left clicks inside it while active and visible, answers every left-button release,
// and draws itself (renderButton) only while visible.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    /** ClickableWidget.width */
    protected int field_22758;
    /** ClickableWidget.height */
    protected int field_22759;
    /** ClickableWidget.active */
    public boolean field_22763 = true;
    /** ClickableWidget.visible */
    public boolean field_22764 = true;

    private int x;
    private int y;
    class_2561 message;
    private boolean hovered;
    private boolean focused;
    @Nullable
    private class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** Drawable.render: nothing while hidden; otherwise notes the hover and draws the widget. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            return;
        }
        hovered = inside(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** ClickableWidget.renderButton */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** ClickableWidget.appendClickableNarrations */
    protected abstract void method_47399(class_6382 builder);

    /** ClickableWidget.appendDefaultNarrations: the stand-in narrates nothing. */
    protected final void method_37021(class_6382 builder) {
    }

    /** ClickableWidget.isValidClickButton */
    protected boolean method_25351(int button) {
        return button == 0;
    }

    /** Element.mouseClicked: taken when active, visible, a valid button and inside. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The game's widget also plays the click sound and calls onClick here.
        return field_22763 && field_22764 && method_25351(button) && inside(mouseX, mouseY);
    }

    /** Element.mouseReleased: true for every valid button, wherever the cursor is. */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return method_25351(button);
    }

    /** Element.isMouseOver */
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && inside(mouseX, mouseY);
    }

    private boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    /** ClickableWidget.isHovered: whether the cursor was over it when last drawn. */
    public boolean method_49606() {
        return hovered;
    }

    /** Element.setFocused */
    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    /** Element.isFocused */
    @Override
    public boolean method_25370() {
        return focused;
    }

    /** ClickableWidget.setTooltip */
    public void method_47400(@Nullable class_7919 tooltip) {
        // Stored but never drawn here; the game shows it on hover.
        this.tooltip = tooltip;
    }

    /** ClickableWidget.setMessage */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** ClickableWidget.setWidth */
    public void method_25358(int width) {
        this.field_22758 = width;
    }

    /** Widget.setX */
    @Override
    public void method_46421(int x) {
        this.x = x;
    }

    /** Widget.setY */
    @Override
    public void method_46419(int y) {
        this.y = y;
    }

    /** Widget.getX */
    @Override
    public int method_46426() {
        return x;
    }

    /** Widget.getY */
    @Override
    public int method_46427() {
        return y;
    }

    /** Widget.getWidth */
    @Override
    public int method_25368() {
        return field_22758;
    }

    /** Widget.getHeight */
    @Override
    public int method_25364() {
        return field_22759;
    }
}
