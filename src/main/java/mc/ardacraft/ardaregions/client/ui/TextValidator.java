package mc.ardacraft.ardaregions.client.ui;

/** Validates a text field value; throws {@link TextValidationError} when invalid. */
@FunctionalInterface
public interface TextValidator {
    /**
     * Returning normally means the text is accepted.
     */
    void validate(String text) throws TextValidationError;
}
