package ir.telritec.badpa.util;

import android.app.Activity;
import android.app.Dialog;

public class DialogUtil {

    /**
     * Shows the dialog only while the activity lives.
     *
     * @return whether it was shown
     */
    public static boolean show(Dialog dialog, Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed())
            return false;
        dialog.show();
        return true;
    }
}
