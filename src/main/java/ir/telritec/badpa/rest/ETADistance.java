/*
 * Builds a distance query from two points, fetches it asynchronously and turns the JSON answer
 * into minutes and kilometres for the callback. Any failure, whether from the network or from
 * parsing, ends in onError instead.
 */
package ir.telritec.badpa.rest;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

/**
 * Asks the server for the driving distance and time between two points and hands them on as
 * the text the tracking title shows.
 */
public class ETADistance {

    public interface CallBack {
        void onResult(String text);

        void onError();
    }

    /**
     * @param points the start at index 0, the end at index 1
     */
    public static void getDistance(Context context, LatLng[] points, final CallBack callBack) {
        // points must hold at least two entries; with fewer, this line throws before any request
        // is sent.
        String url = Attributes.BASE_URL + "api/teez/distance?origin=" + points[0].latitude + "," + points[0].longitude
                + "&destination=" + points[1].latitude + "," + points[1].longitude;
        AsyncHttpClient client = new AsyncHttpClient();
        // No retries and a 5000 ms timeout, so a slow answer goes straight to onFailure.
        client.setMaxRetriesAndTimeout(0, 5000);
        client.get(context, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JsonObject json = JsonParser.parseString(new String(responseBody)).getAsJsonObject();
                    // duration is divided by 60 and rounded, and distance is divided by 1000: 750
                    // and 4200 give 13 minutes and 4.2 km.
                    long minutes = Math.round(json.get("duration").getAsDouble() / 60);
                    double km = json.get("distance").getAsDouble() / 1000;
                    // Locale.US keeps the digits Latin and the decimal point a dot, whatever the
                    // device locale is.
                    callBack.onResult(String.format(Locale.US, "%d دقیقه (%.1f کیلومتر)", minutes, km));
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callBack.onError();
            }
        });
    }
}
