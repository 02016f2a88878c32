/*
 * A full-cover state layer and a blocking dialog for a screen. The constructor builds a hidden
 * layer and adds it to the parent straight away. showProgress chooses which of its progress bar,
 * message and retry button are visible, and hideProgress removes it again. The views given to
 * setViews are made unclickable only while LOADING. A retry tap is passed on to the
 * RetryInterface. The dialog path is separate: setMakeUnCancelable must be called before
 * showProgressDialog to take effect.
 */
package ir.telritec.badpa.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.util.ViewUtil;

/**
 * A state layer over a screen's content, below its toolbar: LOADING, ERROR with a retry
 * button, INTERNET (no internet) with a retry button. It covers the parent while shown and is gone after
 * hideProgress. The dialog variant blocks the whole screen while loading.
 */
public class ProgressView implements View.OnClickListener {
    public static final int LOADING = 13, ERROR = 12, INTERNET = 14;
    private static final String ERROR_TEXT = "خطا در ارتباط با سرور", INTERNET_TEXT = "اتصال به اینترنت برقرار نیست";

    public interface RetryInterface {
        void onRetry();
    }

    /**
     * Holds the mode last shown, or 0 after hideProgress, which matches none of the three modes.
     */
    public int current_mode;
    private final Activity context;
    private final RelativeLayout layout;
    private final ProgressBar progressBar;
    private final Text text;
    private final Text retry;
    private RetryInterface retryInterface;
    /**
     * Starts as an empty array, so setViewsEnabled does nothing safely before setViews is called.
     */
    private View[] views = new View[0];
    private boolean unCancelable;
    private ProgressDialog dialog;

    /**
     * @param top the height of the toolbar (and tabs) that stays uncovered
     */
    public ProgressView(Activity context, ViewGroup parent, float[] dimen, int top) {
        this.context = context;
        layout = new RelativeLayout(context);
        // A RelativeLayout parent needs its own params type, while other parents get plain margin
        // params; either way topMargin leaves the toolbar uncovered.
        ViewGroup.MarginLayoutParams p = parent instanceof RelativeLayout
                ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p.topMargin = top;
        layout.setLayoutParams(p);
        layout.setBackgroundResource(R.color.white);
        // A clickable layer consumes taps, so the content underneath cannot be touched while it is
        // shown.
        layout.setClickable(true);
        // Elevation is in pixels here; at 50 the layer is drawn above siblings with less
        // elevation, such as a toolbar at 8.
        layout.setElevation(50);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.addRule(RelativeLayout.CENTER_IN_PARENT);
        box.setLayoutParams(pp);

        progressBar = new ProgressBar(context);
        text = new Text(context);
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setGravity(Gravity.CENTER);
        retry = new Text(context);
        retry.setText("تلاش مجدد");
        retry.setTextColor(Color.WHITE);
        retry.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        retry.setGravity(Gravity.CENTER);
        retry.setBackgroundResource(R.color.color1);
        int margin = ViewUtil.toPx(10, context);
        retry.setPadding(margin * 3, margin, margin * 3, margin);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = margin;
        retry.setLayoutParams(rp);
        retry.setOnClickListener(this);

        box.addView(progressBar);
        box.addView(text);
        box.addView(retry);
        layout.addView(box);
        // The layer starts hidden and is added as the parent's last child.
        layout.setVisibility(View.GONE);
        parent.addView(layout);
    }

    public void setInterface(RetryInterface retryInterface) {
        this.retryInterface = retryInterface;
    }

    /**
     * Views that take no taps while loading, such as a toolbar action.
     */
    public void setViews(View... views) {
        this.views = views;
    }

    public void setMakeUnCancelable(boolean unCancelable) {
        this.unCancelable = unCancelable;
    }

    public void showProgress(int mode) {
        current_mode = mode;
        layout.setVisibility(View.VISIBLE);
        // bringToFront makes the layer the parent's last child again in case views were added
        // after it.
        layout.bringToFront();
        progressBar.setVisibility(mode == LOADING ? View.VISIBLE : View.GONE);
        retry.setVisibility(mode == LOADING ? View.GONE : View.VISIBLE);
        // Any mode other than LOADING or INTERNET shows the error message.
        text.setText(mode == LOADING ? "در حال دریافت اطلاعات ..." : mode == INTERNET ? INTERNET_TEXT : ERROR_TEXT);
        // The views are clickable again in ERROR and INTERNET, so the user can act while the retry
        // button is shown.
        setViewsEnabled(mode != LOADING);
    }

    public void hideProgress() {
        current_mode = 0;
        layout.setVisibility(View.GONE);
        setViewsEnabled(true);
    }

    /**
     * Hidden until the first showProgress.
     */
    public void disable() {
        hideProgress();
    }

    /**
     * The message of an error state, such as the server's error text.
     */
    public void setText(String message) {
        // showProgress overwrites the message, so this must be called after it.
        text.setText(message);
    }

    public String getText() {
        return text.getText().toString();
    }

    public boolean isShown() {
        return layout.getVisibility() == View.VISIBLE;
    }

    public void showProgressDialog() {
        dialog = new ProgressDialog(context);
        dialog.setMessage("لطفا صبر کنید ...");
        // The flag is read only here, so changing it later does not affect a dialog that is
        // already shown.
        dialog.setCancelable(!unCancelable);
        // A dialog is not shown for a finishing activity, but it is still kept so
        // hideProgressDialog stays harmless.
        if (!context.isFinishing())
            dialog.show();
    }

    public void hideProgressDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Clearing the field makes a second call to hideProgressDialog a no-op.
        dialog = null;
    }

    private void setViewsEnabled(boolean enabled) {
        for (View view : views)
            if (view != null)
                view.setClickable(enabled);
    }

    @Override
    public void onClick(View view) {
        // Tapping retry does not hide the layer; the listener must call showProgress or
        // hideProgress itself.
        if (retryInterface != null)
            retryInterface.onRetry();
    }
}
