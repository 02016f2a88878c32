/*
 * Shared view helpers for screens that build their layouts in code. toPx turns dp into pixels, and
 * the toolbar, button, label and field builders all size themselves with it. The toolbar, button,
 * label and field builders return views that already carry LinearLayout.LayoutParams, so their
 * parent must be a vertical LinearLayout. setBackground and set give views the touch feedback and
 * typeface that AppButton and Text apply in their constructors. getCash formats amounts for
 * display.
 */
package ir.telritec.badpa.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.telritec.badpa.R;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.Text;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Sizes and looks shared by the screens that build their views in code.
 */
public class ViewUtil {

    public static int toPx(int dp, Context context) {
        // Scales by the screen density and rounds to the nearest pixel, so 10 dp at density 1.5
        // gives 15 px and 56 dp at density 2.625 gives 147 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int toolbarSize(Context context) {
        // The toolbar builder also uses this value as the side of its square back button, so the
        // button is exactly as tall as the bar.
        return toPx(56, context);
    }

    /**
     * Gives a clickable view the theme's touch feedback.
     */
    public static void setBackground(View view, Context context) {
        TypedValue value = new TypedValue();
        // Passing true resolves the attribute through to its drawable, so value.resourceId can be
        // handed straight to setBackgroundResource.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setBackgroundResource(value.resourceId);
    }

    /**
     * The app's text look for text views it did not create itself.
     */
    public static void set(TextView textView, Context context) {
        // Only the typeface is set here; size and colour are left to each caller.
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * Groups thousands: 25000.0 gives "25,000".
     */
    public static String getCash(double cash) {
        // Locale.US keeps comma grouping and Latin digits whatever the device locale is. The
        // default format keeps up to three fraction digits, so 1234.5 gives "1,234.5".
        return NumberFormat.getInstance(Locale.US).format(cash);
    }

    /**
     * A screen's toolbar for a vertical LinearLayout: the title in the middle, a back button on
     * the right.
     */
    public static RelativeLayout toolbar(final Activity context, String title) {
        int size = toolbarSize(context);
        RelativeLayout bar = new RelativeLayout(context);
        bar.setBackgroundResource(R.color.color1);
        // setElevation takes pixels, so this is 8 px on every density.
        bar.setElevation(8);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        Text text = new Text(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The title is centred in the whole bar, not in the space left of the button, so it stays
        // in the middle of the screen.
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Color.WHITE);
        text.setText(title);
        AppButton back = new AppButton(context);
        p = new RelativeLayout.LayoutParams(size, size);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        back.setLayoutParams(p);
        back.setResource(R.mipmap.backspace_black);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity parameter is final so this listener can reach it.
                context.onBackPressed();
            }
        });
        bar.addView(text);
        bar.addView(back);
        return bar;
    }

    /**
     * A full-width coloured button for a vertical LinearLayout.
     */
    public static Text button(Context context, String title, View.OnClickListener listener) {
        Text text = new Text(context);
        int margin = toPx(10, context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(48, context));
        // The sides get twice the margin: at density 2 that is 40 px left and right and 20 px
        // above and below.
        p.setMargins(margin * 2, margin, margin * 2, margin);
        text.setLayoutParams(p);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setBackgroundResource(R.color.color1);
        text.setText(title);
        text.setOnClickListener(listener);
        return text;
    }

    /**
     * A right-aligned dark text line with side margins, for a vertical LinearLayout.
     */
    public static Text label(Context context, String title, int size) {
        Text text = new Text(context);
        int margin = toPx(10, context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // There is no bottom margin, so labels stacked in a column are spaced only by their top
        // margins.
        p.setMargins(margin * 2, margin, margin * 2, 0);
        text.setLayoutParams(p);
        text.setGravity(Gravity.RIGHT);
        text.setTextColor(Color.DKGRAY);
        // The size is taken in dp, not sp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        text.setText(title);
        return text;
    }

    /**
     * A one-line right-aligned input with side margins, for a vertical LinearLayout.
     */
    public static EditText field(Context context, String hint, String value) {
        EditText edit = new EditText(context);
        int margin = toPx(10, context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // There are no vertical margins, so a field sits directly under the label placed before
        // it.
        p.setMargins(margin * 2, 0, margin * 2, 0);
        edit.setLayoutParams(p);
        edit.setSingleLine();
        edit.setGravity(Gravity.RIGHT);
        edit.setHint(hint);
        edit.setText(value);
        return edit;
    }
}
