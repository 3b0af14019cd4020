package com.pribeza.simplemusicalarm.deskclock;

import android.widget.Toast;

/**
 * Handle toasts. Ensure that only one toast is shown at a time.
 */
public class ToastMaster {
    private static Toast sToast;

    // Ensure that the contructor cannot be called
    private ToastMaster() {
    }

    /**
     * Set the toast that will be shown.
     *
     * @param toast to be shown
     */
    public static void setToast(Toast toast) {
        // Toast is being replace, so cancel the previous toast
        if (sToast != null) {
            sToast.cancel();
        }

        // Only stores the toast so a later call can cancel it. Showing it is left to the caller.
        sToast = toast;
    }

    /**
     * Cancel the current toast.
     */
    public static void cancelToast() {
        // Cancel the current toast
        if (sToast != null) {
            sToast.cancel();
        }

        // Cleared so that later calls skip the cancel.
        sToast = null;
    }
}
