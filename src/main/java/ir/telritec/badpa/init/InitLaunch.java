/*
 * Builds the launch screen inside a white RelativeLayout: a hidden progress view, an invisible
 * spacer that pushes the logo down, the logo below it, and a loading caption pinned to the bottom.
 * getView must be called before addLogo, because addLogo adds children to the layout field that
 * getView assigns. The caption cycles its trailing dots every 500 ms until the activity reports
 * that it is closed.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

public class InitLaunch {
    public RelativeLayout layout;
    /**
     * Created by getView and disabled straight away; other code can reach it through this public
     * field.
     */
    public ProgressView progressView;

    private static final int PIN_ID = 842784;

    private LaunchActivity context;

    public InitLaunch(LaunchActivity launchActivity) {
        this.context = launchActivity;
    }

    public View getView() {
        layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundResource(R.color.white);

        // The progress view is given the layout and dimen, then disabled, so it starts inactive.
        progressView = new ProgressView(context, layout, Utils.getDimen(context), 0);
        progressView.disable();
        return layout;
    }

    public void addLogo() {
        float[] dimen = Utils.getDimen(context);
        // The pin carries PIN_ID, which the logo references with BELOW. RelativeLayout resolves
        // that rule regardless of add order.
        layout.addView(pin(dimen));
        layout.addView(logo(dimen));
        layout.addView(text());
    }

    private View image(float[] dimen) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.mipmap.ic_web);
        return imageView;
    }

    /**
     * The logo is three quarters of dimen[0] wide and keeps a 768:449 aspect ratio; for example
     * 1080 gives 810 by (449 * 810 / 768) = 473.
     */
    private View logo(float[] dimen) {
        int logo_width = (int) (dimen[0] * 3 / 4);
        int logo_height = (int) (449.0F * logo_width / 768.0F);

        View view = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(logo_width, logo_height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, PIN_ID);
        view.setLayoutParams(params);
        view.setBackgroundResource(R.mipmap.launch_logo);
        return view;
    }

    /**
     * Invisible spacer with no background, one fifth of dimen[0] wide at a 1263:1585 ratio (1080
     * gives 216 by 271). Its top margin of dimen[1]/6 and bottom margin of dimen[1]/12 decide
     * where the logo below it starts.
     */
    private View pin(float[] dimen) {
        int pin_width = (int) (dimen[0] / 5);
        int pin_height = (int) (1585.0F * pin_width / 1263.0F);

        View view = new View(context);
        view.setId(PIN_ID);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pin_width, pin_height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = (int) (dimen[1] / 6);
        params.bottomMargin = (int) (dimen[1] / 12);
        view.setLayoutParams(params);
        return view;
    }

    private View text() {
        int margin = ViewUtil.toPx(15,context);
        Text text = new Text(context);
        // The shadow offset is margin/15, which works out to 1dp in pixels; at density 3, for
        // example, 45 / 15 = 3px.
        text.setShadowLayer(1, 1.0F * margin / 15, 1.0F * margin / 15, Color.LTGRAY);
        text.setTextColor(Color.DKGRAY);
        text.setText("در حال بارگیری اطلاعات .  ");
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = margin;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        text.setLayoutParams(params);

        runHandler(text);

        return text;
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must be called on a thread that
     * has one, such as the UI thread.
     */
    private void runHandler(final Text text) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!context.isClosed) {
                    // The three strings have equal length, so the caption's width stays stable
                    // while the dots change. Text that matches no case is left as is, but the loop
                    // keeps running.
                    switch (text.getText().toString()) {
                        case "در حال بارگیری اطلاعات .  ":
                            text.setText("در حال بارگیری اطلاعات .. ");
                            break;
                        case "در حال بارگیری اطلاعات .. ":
                            text.setText("در حال بارگیری اطلاعات ...");
                            break;
                        case "در حال بارگیری اطلاعات ...":
                            text.setText("در حال بارگیری اطلاعات .  ");
                            break;
                    }
                    // Reschedules itself only while the activity is open; once isClosed is true
                    // the chain stops.
                    handler.postDelayed(this, 500);
                }
            }
        }, 500);
    }
}
