// Stand-in for Minecraft 1.20.1's Screen (not the real game): a screen the client opens at the
// scaled window size; it routes clicks, keys and characters to its children and focused element,
// closes on Esc when it allows it, and draws its drawable children.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 extends class_362 implements class_4068 {
    private static final int KEY_ESCAPE = 256;

    /** Screen.client */
    protected class_310 field_22787;
    /** Screen.textRenderer */
    protected class_327 field_22793;
    /** Screen.width */
    public int field_22789;
    /** Screen.height */
    public int field_22790;

    private final class_2561 title;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Screen.init: called by setScreen; takes the client and size, drops the old children and builds anew. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25395(null);
        method_37067();
        method_25426();
    }

    /** Screen.init: where a screen adds its widgets; nothing by default. */
    protected void method_25426() {
    }

    /** Screen.resize: built again at the new size. */
    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    /** Screen.removed: called when the client leaves this screen; nothing by default. */
    public void method_25432() {
    }

    /** Screen.tick: nothing by default. */
    public void method_25393() {
    }

    /** Screen.shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** Screen.shouldCloseOnEsc */
    public boolean method_25422() {
        return true;
    }

    /** Screen.close: back to no screen. */
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    /** Screen.renderBackground: nothing is drawn. */
    public void method_25420(class_332 context) {
    }

    /** Drawable.render: the drawable children, in the order added. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** Element.keyPressed: Esc closes a screen that allows it; other keys go to the focused element. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        // Unlike Minecraft's Screen, Tab and the arrow keys do not move the focus here; they go to
        // the focused element.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /** ParentElement.children */
    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }

    /** Screen.addDrawableChild: a child that is also drawn. */
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** Screen.clearChildren */
    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    /** Screen.setInitialFocus */
    protected void method_48265(class_364 element) {
        method_25395(element);
    }
}
