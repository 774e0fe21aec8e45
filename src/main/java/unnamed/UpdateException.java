/*
 * Checked exception that carries only a message string.
 */
package unnamed;

public final class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }
}
