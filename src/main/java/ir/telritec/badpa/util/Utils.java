package ir.telritec.badpa.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept in the shared preferences: the screen size measured at first launch, the push
 * token, whether a user signed in and accepted the terms, and the last known credit.
 */
public class Utils {
    private static final String PREFERENCES = "badpa";
    private static final String WIDTH = "WIDTH", HEIGHT = "HEIGHT", TOKEN = "PUSH_TOKEN", SIGNED = "SIGNED",
            TERMS = "TERMS", CASH = "CASH";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isDimen(Context context) {
        return getPreferences(context).contains(WIDTH);
    }

    /**
     * {width, height} in px; {0, 0} before setDimen.
     */
    public static float[] getDimen(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return new float[]{preferences.getFloat(WIDTH, 0), preferences.getFloat(HEIGHT, 0)};
    }

    public static void setDimen(float[] dimen, Context context) {
        getPreferences(context).edit().putFloat(WIDTH, dimen[0]).putFloat(HEIGHT, dimen[1]).apply();
    }

    public static String getToken(Context context) {
        return getPreferences(context).getString(TOKEN, null);
    }

    /**
     * Stores the push token, as the push service does when it gets a new one.
     */
    public static void setToken(String token, Context context) {
        getPreferences(context).edit().putString(TOKEN, token).apply();
    }

    public static boolean isSigned(Context context) {
        return getPreferences(context).getBoolean(SIGNED, false);
    }

    public static void setSigned(Context context) {
        getPreferences(context).edit().putBoolean(SIGNED, true).apply();
    }

    public static boolean isTerms(Context context) {
        return getPreferences(context).getBoolean(TERMS, false);
    }

    public static void setTerms(Context context) {
        getPreferences(context).edit().putBoolean(TERMS, true).apply();
    }

    public static String getCash(Context context) {
        return getPreferences(context).getString(CASH, null);
    }

    public static void setCash(double cash, Context context) {
        getPreferences(context).edit().putString(CASH, String.valueOf(cash)).apply();
    }
}
