package ir.telritec.badpa.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Sizes and looks shared by the screens that build their views in code.
 */
public class ViewUtil {

    public static int toPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int toolbarSize(Context context) {
        return toPx(56, context);
    }

    /**
     * Gives a clickable view the theme's touch feedback.
     */
    public static void setBackground(View view, Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setBackgroundResource(value.resourceId);
    }

    /**
     * The app's text look for text views it did not create itself.
     */
    public static void set(TextView textView, Context context) {
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * Groups thousands: 25000.0 gives "25,000".
     */
    public static String getCash(double cash) {
        return NumberFormat.getInstance(Locale.US).format(cash);
    }
}
