// Stand-in for Minecraft 1.20.1's MutableText (not the real game): a literal text and its formatting.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String content;
    private final List<class_124> formatting = new ArrayList<>();

    class_5250(String content) {
        this.content = content;
    }

    /** MutableText.formatted */
    public class_5250 method_27692(class_124 format) {
        formatting.add(format);
        return this;
    }

    /** MutableText.formatted */
    public class_5250 method_27695(class_124... formats) {
        formatting.addAll(Arrays.asList(formats));
        return this;
    }

    @Override
    public String getString() {
        return content;
    }

    @Override
    public String toString() {
        return content;
    }
}
