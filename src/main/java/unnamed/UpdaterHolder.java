/*
 * Holds a single reference to an UpdateChecker.
 */
package unnamed;

public final class UpdaterHolder {
    public final UpdateChecker owner;
    public UpdaterHolder(UpdateChecker owner) {
        this.owner = owner;
    }
}
