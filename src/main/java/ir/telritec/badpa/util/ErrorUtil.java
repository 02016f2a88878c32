package ir.telritec.badpa.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.telritec.badpa.view.ProgressView;

public class ErrorUtil {
    private static final String DEFAULT = "خطا در ارتباط با سرور";

    /**
     * Puts the server's error message, {"message": "..."}, into the progress view; a body without
     * one gives the general text.
     */
    public static void classify(String response, ProgressView progressView) {
        String message = DEFAULT;
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            if (json.has("message"))
                message = json.get("message").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (progressView != null)
            progressView.setText(message);
    }
}
