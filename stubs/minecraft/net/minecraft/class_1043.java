// Stand-in for Minecraft 1.20.1's NativeImageBackedTexture (not the real game): a texture holding its image.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    /** NativeImageBackedTexture.getImage */
    public class_1011 method_4525() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
