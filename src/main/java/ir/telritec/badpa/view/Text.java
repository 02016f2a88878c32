package ir.telritec.badpa.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

import ir.telritec.badpa.util.ViewUtil;

/**
 * The app's text view, with the app's text look.
 */
public class Text extends AppCompatTextView {
    public Text(Context context) {
        super(context);
        ViewUtil.set(this, context);
    }
}
