// Stand-in for Minecraft 1.20.1's ChatScreen (not the real game): only marks that the chat is open;
// the host types chat lines itself.
package net.minecraft;

public class class_408 extends class_437 {
    /** ChatScreen(String originalChatText) */
    public class_408(String originalChatText) {
        // The title is empty here; Minecraft's ChatScreen uses a translated title.
        super(class_2561.method_43473());
    }
}
