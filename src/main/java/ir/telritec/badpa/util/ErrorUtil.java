package ir.telritec.badpa.util;

import com.google.gson.JsonParser;

import ir.telritec.badpa.view.ProgressView;

public class ErrorUtil {
    private static final String DEFAULT = "خطا در ارتباط با سرور";

    /**
     * Puts the server's error message, {"message": "..."}, into the progress view; a body without
     * one gives the general text.
     */
    public static void classify(String response, ProgressView progressView) {
        if (progressView != null)
            progressView.setText(message(response));
    }

    /**
     * The server's error message, or the general text when the body has none.
     */
    public static String message(String response) {
        try {
            return JsonParser.parseString(response).getAsJsonObject().get("message").getAsString();
        } catch (Exception e) {
            return DEFAULT;
        }
    }
}
