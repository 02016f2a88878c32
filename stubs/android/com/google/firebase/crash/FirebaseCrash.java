// Stand-in for Firebase Crash Reporting (not served by any registry): it writes what it is given
// to the log instead of sending it.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }
}
