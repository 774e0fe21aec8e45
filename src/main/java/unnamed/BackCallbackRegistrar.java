/*
 * Registers the given handler for system back gestures at default priority;
 * OnBackInvokedDispatcher needs Android 13.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedHandler callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
