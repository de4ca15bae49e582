/*
 * Shows a name prompt and sends a request to create or delete a region database through
 * ClientRegionNetworking, then waits for onDatabaseServerResponse before it returns to the parent
 * screen. The confirm button is enabled only while the trimmed text passes the check for the
 * current mode. In create mode that check is a pattern of letters, digits, underscore and hyphen,
 * at most 128 characters. In delete mode the text must exactly equal the target name. While a
 * request is pending, awaitingServerResponse keeps confirm disabled and makes further confirms do
 * nothing. Rendering draws the parent first, dims it, then draws the panel, and mouse input
 * outside the panel is reported as handled.
 */
package mc.ardacraft.ardaregions.client.screen;

import mc.ardacraft.ardaregions.client.network.ClientRegionNetworking;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Small centered modal for creating or deleting a region database file, drawn over the map.
 */
public class RegionDatabaseModalScreen extends class_437 {
    /**
     * Packed ARGB fill used to dim the parent when it is drawn underneath; without a parent a
     * separate, more opaque fill is used instead.
     */
    private static final int MODAL_SCRIM_OVER_MAP = 0x48_18_18_14;

    public enum Mode {
        CREATE,
        DELETE
    }

    private final class_437 parent;
    private final Mode mode;
    /**
     * Never null, because the constructor replaces null with an empty string; in delete mode it is
     * the only text that enables confirm.
     */
    private final String deleteTargetName;

    private int panelWidth = 280;
    private int panelHeight = 124;
    private int panelLeft;
    private int panelTop;

    private class_342 nameField;
    private class_4185 confirmButton;
    /**
     * Set when a request is sent and cleared only by onDatabaseServerResponse, so at most one
     * request is outstanding from this screen.
     */
    private boolean awaitingServerResponse;

    public RegionDatabaseModalScreen(class_437 parent, Mode mode, String deleteTargetName) {
        super(mode == Mode.CREATE ? class_2561.method_43470("New region database") : class_2561.method_43470("Delete region database"));
        this.parent = parent;
        this.mode = mode;
        this.deleteTargetName = deleteTargetName != null ? deleteTargetName : "";
        if (mode == Mode.DELETE) {
            // Delete mode shows a second subtitle line with the target name, so the panel is
            // taller and the name field sits lower (72 instead of 44).
            this.panelHeight = 156;
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Recomputed on every init, including after a resize; for example a width of 480 gives
        // panelLeft (480 - 280) / 2 = 100.
        this.panelLeft = (this.field_22789 - panelWidth) / 2;
        this.panelTop = (this.field_22790 - panelHeight) / 2;

        int fieldY = panelTop + (mode == Mode.DELETE ? 72 : 44);
        nameField = new class_342(field_22793, panelLeft + 16, fieldY, panelWidth - 32, 20, class_2561.method_43470("name"));
        nameField.method_1880(128);
        // Revalidates on each edit; this listener can fire before confirmButton is assigned, which
        // is why updateConfirmState checks for null.
        nameField.method_1863(s -> updateConfirmState());
        method_37063(nameField);

        int btnY = panelTop + panelHeight - 32;
        int btnW = 100;
        int gap = 8;
        // Centres two 100-pixel buttons with an 8-pixel gap (208 in total), so in the 280-wide
        // panel the row starts 36 pixels in.
        int rowLeft = panelLeft + (panelWidth - (btnW * 2 + gap)) / 2;
        confirmButton = class_4185.method_46430(mode == Mode.CREATE ? class_2561.method_43470("Create") : class_2561.method_43470("Delete"), b -> onConfirm())
                .method_46434(rowLeft, btnY, btnW, 20)
                .method_46431();
        if (mode == Mode.DELETE) {
            confirmButton.field_22763 = false;
        }
        method_37063(confirmButton);
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419())
                .method_46434(rowLeft + btnW + gap, btnY, btnW, 20)
                .method_46431());

        method_48265(nameField);
        // Sets the real initial state once both widgets exist, overriding the provisional value
        // set above.
        updateConfirmState();
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        // Keep the map underneath laid out for the new window size
        if (parent != null) {
            // Resizes the parent too, because it is still drawn underneath this modal.
            parent.method_25410(client, width, height);
        }
        super.method_25410(client, width, height);
    }

    private boolean isOutsideModalPanel(double mouseX, double mouseY) {
        int px2 = panelLeft + panelWidth;
        int py2 = panelTop + panelHeight;
        // Right and bottom edges are exclusive, matching the fill rectangles drawn in the render
        // method.
        return mouseX < panelLeft || mouseX >= px2 || mouseY < panelTop || mouseY >= py2;
    }

    private void updateConfirmState() {
        if (confirmButton == null || nameField == null) {
            return;
        }
        // A pending request overrides the text check.
        if (awaitingServerResponse) {
            confirmButton.field_22763 = false;
            return;
        }
        String t = nameField.method_1882().trim();
        if (mode == Mode.CREATE) {
            confirmButton.field_22763 = isValidNewDbName(t);
        } else {
            // Exact, case-sensitive comparison after trimming; an empty target name can therefore
            // never enable delete.
            confirmButton.field_22763 = !t.isEmpty() && t.equals(deleteTargetName);
        }
    }

    /**
     * On failure the modal stays open with confirm re-evaluated so the user can try again; on
     * success it returns to the parent.
     */
    public void onDatabaseServerResponse(boolean success) {
        awaitingServerResponse = false;
        updateConfirmState();
        if (success) {
            method_25419();
        }
    }

    private static boolean isValidNewDbName(String t) {
        // Length is checked after the pattern, so any name over 128 characters is rejected even
        // when every character is allowed.
        return t != null && !t.isEmpty() && t.matches("[a-zA-Z0-9_-]+") && t.length() <= 128;
    }

    private void onConfirm() {
        if (awaitingServerResponse) {
            return;
        }
        String t = nameField.method_1882().trim();
        if (mode == Mode.CREATE) {
            if (!isValidNewDbName(t)) {
                return;
            }
            // Marks the request pending and disables the button before sending, so a second click
            // cannot send a duplicate.
            awaitingServerResponse = true;
            updateConfirmState();
            ClientRegionNetworking.sendCreateRegionDatabase(t);
        } else {
            // Checks the text again before sending, so a request goes out only for text that
            // currently matches.
            if (!t.equals(deleteTargetName)) {
                return;
            }
            awaitingServerResponse = true;
            updateConfirmState();
            ClientRegionNetworking.sendDeleteRegionDatabase(t);
        }
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            // Closing returns to the parent screen instead of leaving no screen; Escape also ends
            // up here.
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (parent != null) {
            // The parent is drawn first so the map stays visible beneath the dimming fill.
            parent.method_25394(context, mouseX, mouseY, delta);
            context.method_25294(0, 0, field_22789, field_22790, MODAL_SCRIM_OVER_MAP);
        } else {
            context.method_25294(0, 0, field_22789, field_22790, 0xC0_10_10_14);
        }

        int px2 = panelLeft + panelWidth;
        int py2 = panelTop + panelHeight;
        // Panel body first, then one-pixel top and bottom edges and one-pixel side edges drawn
        // over it.
        context.method_25294(panelLeft, panelTop, px2, py2, 0xDC_16_14_12);
        context.method_25294(panelLeft, panelTop, px2, panelTop + 1, 0xFF_1A_15_10);
        context.method_25294(panelLeft, py2 - 1, px2, py2, 0xFF_1A_15_10);
        context.method_25294(panelLeft, panelTop, panelLeft + 1, py2, 0xFF_6B_5A_45);
        context.method_25294(px2 - 1, panelTop, px2, py2, 0xFF_6B_5A_45);

        int titleY = panelTop + 10;
        context.method_27534(this.field_22793, mode == Mode.CREATE
                ? class_2561.method_43470("New region database")
                : class_2561.method_43470("Delete region database"), panelLeft + panelWidth / 2, titleY, 0xFF_F2_AC_00);

        int subY = titleY + 12;
        if (mode == Mode.CREATE) {
            context.method_27534(this.field_22793, class_2561.method_43470("File name (letters, numbers, _, -)"),
                    panelLeft + panelWidth / 2, subY, 0xFF_C4_BA_B0);
        } else {
            context.method_27534(this.field_22793, class_2561.method_43470("Type the database name to confirm:"),
                    panelLeft + panelWidth / 2, subY, 0xFF_C4_BA_B0);
            context.method_27534(this.field_22793, class_2561.method_43470(deleteTargetName), panelLeft + panelWidth / 2, subY + 11, 0xFF_F2_AC_00);
        }

        // Widgets are drawn after the backgrounds and text, and the banner overlay is drawn last
        // so it sits above everything.
        super.method_25394(context, mouseX, mouseY, delta);
        RegionMapScreen.renderMapBannerOverlay(context, this.field_22793, this.field_22789);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        // Clicks inside the panel that miss every widget return false, while clicks outside return
        // true as handled.
        return isOutsideModalPanel(mouseX, mouseY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        if (super.method_25401(mouseX, mouseY, amount)) {
            return true;
        }
        // Scrolling follows the same rule as clicks.
        return isOutsideModalPanel(mouseX, mouseY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
