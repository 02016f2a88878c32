package ir.telritec.badpa.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import ir.telritec.badpa.util.ViewUtil;

/**
 * A square toolbar button: an icon centred in the button, with touch feedback.
 */
public class AppButton extends RelativeLayout {
    private final View icon;

    public AppButton(Context context) {
        this(context, false);
    }

    /**
     * @param large the icon takes half the button instead of a third
     */
    public AppButton(Context context, boolean large) {
        super(context);
        int size = ViewUtil.toPx(large ? 28 : 20, context);
        icon = new View(context);
        LayoutParams p = new LayoutParams(size, size);
        p.addRule(CENTER_IN_PARENT);
        icon.setLayoutParams(p);
        icon.setClickable(false);
        addView(icon);
        ViewUtil.setBackground(this, context);
    }

    public void setResource(int resource) {
        icon.setBackgroundResource(resource);
    }
}
