/*
 * Dialog button listener that sets the owner's pendingUpdate to null on any click, dropping the
 * update that was held.
 */
package unnamed;

import android.content.DialogInterface;

public final class PendingClearListener implements DialogInterface.OnClickListener {
    public final UpdateChecker owner;
    public PendingClearListener(UpdateChecker owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        owner.pendingUpdate = null;
    }
}
