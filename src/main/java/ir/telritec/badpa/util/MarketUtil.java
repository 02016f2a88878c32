package ir.telritec.badpa.util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ir.telritec.badpa.activity.MainActivity;

public class MarketUtil {

    /**
     * Offers the Play services update when the installed version is out of date.
     */
    public static void check(MainActivity activity) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && !activity.isClosed)
            activity.initMain.showSnackbar(true);
    }
}
