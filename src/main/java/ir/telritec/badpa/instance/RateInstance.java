package ir.telritec.badpa.instance;

import android.content.Context;

import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.model.shipment.DetailModel;

import java.util.HashMap;

/**
 * The driver rating per tracking code: from the loaded history (check) and from the last status
 * notification of an order (setRating).
 */
public class RateInstance {
    private static final HashMap<String, Float> ratings = new HashMap<>();

    public static void setRating(String tracking_code, float rating) {
        if (tracking_code != null)
            ratings.put(tracking_code, rating);
    }

    /**
     * 0 when no rating is known for the order.
     */
    public static float getRating(String tracking_code, Context context) {
        Float rating = ratings.get(tracking_code);
        return rating == null ? 0 : rating;
    }

    public static void check(MainActivity activity) {
        for (DetailModel ride : DataInstance.getInstance().getSend_list())
            setRating(ride.getTracking_code(), ride.getDriver_rating());
        for (DetailModel ride : DataInstance.getInstance().getReceive_list())
            setRating(ride.getTracking_code(), ride.getDriver_rating());
    }
}
