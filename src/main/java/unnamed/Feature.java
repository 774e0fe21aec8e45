/*
 * A feature entry with its parent tag, its own tag and its order in the table.
 */
package unnamed;

public class Feature {
    public final String parentTag;
    public final String tag;
    public final int order;

    public Feature(String parentTag, String tag, int order) {
        this.parentTag = parentTag;
        this.tag = tag;
        this.order = order;
    }

    public boolean isEnabled() {
        return true;
    }
}
