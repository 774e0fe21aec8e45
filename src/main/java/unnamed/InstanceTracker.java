/*
 * Adds every new instance to a shared static set, which keeps a strong reference to each one.
 */
package unnamed;

import java.util.HashSet;

// Every created instance is kept in this set.
public final class InstanceTracker {
	public static final HashSet instances = new HashSet<>();

	public InstanceTracker() {
		instances.add(this);
	}
}
