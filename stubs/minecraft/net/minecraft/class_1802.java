// Stand-in for Minecraft 1.20.1's Items (not the real game): the items the mod draws as icons.
package net.minecraft;

public final class class_1802 {
    /** Items.LAVA_BUCKET */
    public static final class_1792 field_8187 = new class_1792();
    /** Items.FILLED_MAP */
    public static final class_1792 field_8204 = new class_1792();
    /** Items.COMPASS */
    public static final class_1792 field_8251 = new class_1792();
    /** Items.WRITABLE_BOOK */
    public static final class_1792 field_8674 = new class_1792();

    private class_1802() {
    }
}
