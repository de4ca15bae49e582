// Part of the stand-in host (not Minecraft): where the host prints what the player would see.
package host;

import java.util.function.Consumer;

public final class Console {
    /** Receives every printed line; the host example prints to standard output, tests collect them. */
    public static volatile Consumer<String> sink = System.out::println;

    private Console() {
    }

    public static void print(String line) {
        sink.accept(line);
    }

    /** The text as the player reads it, without the section-sign formatting codes. */
    public static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
