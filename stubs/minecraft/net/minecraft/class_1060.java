// Stand-in for Minecraft 1.20.1's TextureManager (not the real game): textures kept by id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    /** TextureManager.registerTexture: a texture replaced under the same id is closed. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** TextureManager.getTexture */
    public class_1044 method_4619(class_2960 id) {
        return textures.get(id);
    }

    /** TextureManager.destroyTexture */
    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
