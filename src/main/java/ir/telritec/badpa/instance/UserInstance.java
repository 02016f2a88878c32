package ir.telritec.badpa.instance;

import android.content.Context;

import com.google.gson.Gson;

import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.util.Utils;

/**
 * The signed user, kept as JSON in the shared preferences. getUser returns null before login and
 * a fresh copy each time, so a change counts only once saveUser has stored it.
 */
public class UserInstance {
    private static final String USER = "USER";

    public static UserModel getUser(Context context) {
        String json = Utils.getPreferences(context).getString(USER, null);
        return json == null ? null : new Gson().fromJson(json, UserModel.class);
    }

    public static void saveUser(UserModel user, Context context) {
        Utils.getPreferences(context).edit().putString(USER, new Gson().toJson(user)).apply();
    }

    /**
     * Keeps the balance that UserModel.getBalance returns; without a stored user nothing is kept.
     */
    public static void setCash(double cash, Context context) {
        UserModel user = getUser(context);
        if (user != null) {
            user.setBalance(cash);
            saveUser(user, context);
        }
    }
}
