/*
 * A tappable row for one saved address. The edit button is the first child of a horizontal
 * LinearLayout, and beside it is a column holding a bold title and a grey address line. Both lines
 * are built with ViewUtil.label, so they inherit its right alignment and side margins. The edit
 * field is public so the caller can attach its own listener.
 */
package ir.telritec.badpa.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.util.ViewUtil;

/**
 * One address of a list: its title and text on the right, an edit button on the left.
 */
public class BookmarkView extends LinearLayout {
    /**
     * The button has its own touch feedback, separate from the row's.
     */
    public final AppButton edit;

    public BookmarkView(Context context, AddressListModel.AddressModel address) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, 0, 0, ViewUtil.toPx(10, context));
        ViewUtil.setBackground(this, context);
        int size = ViewUtil.toPx(48, context);
        edit = new AppButton(context);
        edit.setLayoutParams(new LayoutParams(size, size));
        edit.setResource(R.mipmap.pencil);
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        // A width of 0 with weight 1 gives the text column all the width left after the 48 dp
        // button.
        text.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Text title = ViewUtil.label(context, address.getTitle(), 15);
        // Passing the current typeface keeps the app's font and only adds bold.
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        Text line = ViewUtil.label(context, address.getAddress(), 12);
        line.setTextColor(Color.GRAY);
        text.addView(title);
        text.addView(line);
        addView(edit);
        addView(text);
    }
}
