package ir.telritec.badpa.util;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

/**
 * Logs what went wrong and hands it on to crash reporting.
 */
public class LogUtils {

    public static void log(String tag, String message, Context context) {
        Log.d(tag, String.valueOf(message));
        FirebaseCrash.log(tag + ": " + message);
    }

    /**
     * A failed REST call: status, cause, answer and the request, under its request id.
     */
    public static void report(Context context, int statusCode, Throwable error, byte[] responseBody,
                              String request, String url, String uuid) {
        String body = responseBody == null ? null : new String(responseBody);
        log("REST_FAILURE", uuid + " " + statusCode + " " + url + " request: " + request + " answer: " + body, context);
        if (error != null)
            FirebaseCrash.report(error);
    }

    /**
     * A socket that failed to connect or closed.
     */
    public static void report(Context context, WebSocketException exception, WebSocketFrame serverCloseFrame,
                              WebSocketFrame clientCloseFrame, boolean closedByServer) {
        log("SOCKET_CLOSED", "server: " + serverCloseFrame + " client: " + clientCloseFrame
                + " by server: " + closedByServer, context);
        if (exception != null)
            FirebaseCrash.report(exception);
    }
}
