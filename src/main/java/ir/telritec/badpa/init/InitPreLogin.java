package ir.telritec.badpa.init;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.PreLoginActivity;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.Text;

/**
 * Builds the first screen of a new install: the logo over two buttons, login and signup. The
 * buttons carry PreLoginActivity.LOGIN and SIGNUP as ids and the activity as click listener.
 */
public class InitPreLogin {
    private PreLoginActivity context;

    public InitPreLogin(PreLoginActivity context) {
        this.context = context;
    }

    public View getView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundResource(R.color.white);

        // The logo keeps the image's 768:449 ratio, as on the launch screen.
        int width = ViewUtil.toPx(260, context);
        View logo = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, width * 449 / 768);
        p.topMargin = ViewUtil.toPx(100, context);
        p.bottomMargin = ViewUtil.toPx(60, context);
        logo.setLayoutParams(p);
        logo.setBackgroundResource(R.mipmap.launch_logo);

        layout.addView(logo);
        layout.addView(button(PreLoginActivity.LOGIN, "ورود", R.color.color1));
        layout.addView(button(PreLoginActivity.SIGNUP, "ثبت نام", R.color.color2));
        return layout;
    }

    private View button(int id, String title, int color) {
        int margin = ViewUtil.toPx(10, context);
        Text text = new Text(context);
        text.setId(id);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewUtil.toPx(220, context), ViewUtil.toPx(48, context));
        p.bottomMargin = margin;
        text.setLayoutParams(p);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Color.WHITE);
        text.setBackgroundResource(color);
        text.setText(title);
        text.setOnClickListener(context);
        return text;
    }
}
