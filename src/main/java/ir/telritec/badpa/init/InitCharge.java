/*
 * Builds the top-up screen as one column on a white background: a toolbar, a balance label, one
 * selectable cell per amount and a pay button. At most one cell is highlighted at a time, and its
 * amount is kept in selected_value for the activity to read. The balance label stays empty until
 * show or setTextPrice fills it, so either must run after getView.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

/**
 * Builds the top-up screen: the balance, the amounts to choose from (the activity's value, when
 * given, is preselected) and the pay button, whose click listener is the activity.
 */
public class InitCharge {
    /**
     * The fixed choices. Each becomes one cell, in this order, labelled in toman.
     */
    private static final double[] AMOUNTS = {10000, 20000, 50000, 100000};
    public ProgressView progressView;
    /**
     * The amount of the highlighted cell. It stays 0 until a cell is selected, either by a click
     * or by the preselection in cell.
     */
    public double selected_value;
    private ChargeActivity context;
    private Text balance, selected;

    public InitCharge(ChargeActivity context) {
        this.context = context;
    }

    public View getView() {
        RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundResource(R.color.white);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(ViewUtil.toolbar(context, "افزایش اعتبار"));
        // The balance label is assigned here, which is why setTextPrice works only after getView
        // has run.
        column.addView(balance = ViewUtil.label(context, "", 16));
        column.addView(ViewUtil.label(context, "مبلغ شارژ را انتخاب کنید:", 14));
        boolean listed = false;
        for (double amount : AMOUNTS) {
            column.addView(cell(amount));
            // Records whether the activity's value matched a fixed choice. For example, 20000 is
            // preselected in its own cell and nothing is added, while 30000 matches none and
            // becomes a fifth cell after the four.
            listed |= amount == context.value;
        }
        // a given amount that is not among the choices is offered as one more
        if (context.value != 0 && !listed)
            column.addView(cell(context.value));
        column.addView(ViewUtil.button(context, "پرداخت", context));
        root.addView(column);
        progressView = new ProgressView(context, root, Utils.getDimen(context), ViewUtil.toolbarSize(context));
        return root;
    }

    /**
     * The click listener is set after the button is built so that it can capture the cell itself
     * and hand it to select.
     */
    private Text cell(final double amount) {
        final Text cell = ViewUtil.button(context, ViewUtil.getCash(amount) + " تومان", null);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(cell, amount);
            }
        });
        paint(cell, false);
        // Preselection happens while the screen is being built, so the activity's amount is
        // already highlighted and stored when the screen first appears.
        if (amount == context.value)
            select(cell, amount);
        return cell;
    }

    /**
     * Keeps a single selection by painting the previous cell off first. For example, picking 20000
     * and then 50000 leaves only 50000 coloured, with selected_value at 50000.
     */
    private void select(Text cell, double amount) {
        if (selected != null)
            paint(selected, false);
        selected = cell;
        selected_value = amount;
        paint(cell, true);
    }

    private void paint(Text cell, boolean on) {
        cell.setBackgroundResource(on ? R.color.color2 : R.color.base);
        cell.setTextColor(on ? Color.WHITE : Color.DKGRAY);
    }

    public void show(MoneyModel model) {
        setTextPrice(model.getUser_credit());
    }

    public void setTextPrice(double price) {
        balance.setText("اعتبار فعلی: " + ViewUtil.getCash(price) + " تومان");
    }
}
