package mc.ardacraft.ardaregions.client.ui;

/** Thrown by {@link TextValidator} when text is invalid for display / input. */
public class TextValidationError extends Exception {
    /**
     * The message becomes the error text shown under the input field.
     */
    public TextValidationError(String message) {
        super(message);
    }
}
