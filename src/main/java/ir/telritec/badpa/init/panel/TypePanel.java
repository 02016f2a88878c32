/*
 * Builds a vertical panel for picking a service type: a row card whose cells are added only after
 * the first layout pass, and a hidden hint card below it that slides in to confirm a choice or to
 * warn. Clicking a non-empty cell writes its item into the first ride of the activity's model,
 * calls the activity's initRequest.update with 5 and shows a green hint. onNext, from
 * InitPanel.SelectTypeInterface, either advances the activity or shows a red prompt when no
 * service type is set yet. The hint, text, layout and type_width fields are filled by getView's
 * helpers and read later by the click and onNext handlers, so getView must run before either of
 * those fires.
 */
package ir.telritec.badpa.init.panel;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.Text;

public class TypePanel implements InitPanel.SelectTypeInterface {

    private RequestActivity context;
    /**
     * Only dimen[0] is read, as the starting x offset in pixels for the hint's slide-in.
     */
    private float[] dimen;
    private int margin;
    private CardView hint;
    private Text text;
    private LinearLayout layout;
    /**
     * Set in the layout listener as the row width divided by the item count, and read by type to
     * size each icon.
     */
    private int type_width;
    /**
     * Both are dp values converted to pixels once, in the constructor: 50 dp for the row card
     * height and 45 dp for the hint row height.
     */
    private int type_height, hint_size;


    public TypePanel(RequestActivity context, float[] dimen, int margin) {
        this.context = context;
        this.dimen = dimen;
        this.margin = margin;
        type_height = ViewUtil.toPx(50, context);
        hint_size = ViewUtil.toPx(45, context);
    }

    /**
     * The row is added before the hint, so the hint sits under it. Each call builds new views and
     * overwrites the hint, text and layout fields, so the handlers act on the views from the
     * latest call.
     */
    public View getView() {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        panel.addView(types());
        panel.addView(hint());

        return panel;
    }

    /**
     * The card starts GONE, so it takes no space until showHint runs. It holds a weighted text
     * that takes the free width and a 20 dp icon beside it.
     */
    private View hint() {
        hint = new CardView(context);
        hint.setCardElevation(4);
        hint.setRadius(0);
        hint.setCardBackgroundColor(context.getResources().getColor(R.color.hint_color));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // No top margin, so the hint sits right under the row card, whose own bottom margin is 2
        // dp.
        p.setMargins(margin, 0, margin, margin);
        p.gravity = Gravity.CENTER;
        hint.setLayoutParams(p);
        hint.setVisibility(View.GONE);
        LinearLayout lay = new LinearLayout(context);
        lay.setOrientation(LinearLayout.HORIZONTAL);
        lay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, hint_size));
        text = new Text(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        pp.setMargins(margin, 0, margin, 0);
        text.setLayoutParams(pp);
        text.setGravity(Gravity.RIGHT | Gravity.CENTER);
        int size = ViewUtil.toPx(20, context);
        View view = new View(context);
        LinearLayout.LayoutParams ppp = new LinearLayout.LayoutParams(size, size);
        ppp.gravity = Gravity.RIGHT | Gravity.CENTER;
        ppp.setMargins(margin * 2, 0, margin * 2, 0);
        view.setLayoutParams(ppp);
        view.setBackgroundResource(R.mipmap.ic_launcher);
        lay.addView(text);
        lay.addView(view);
        hint.addView(lay);

        return hint;
    }

    /**
     * The card fills the width at type_height and is drawn at 0.7 alpha. Its inner horizontal
     * layout stays empty until the first global layout gives it a width.
     */
    private View types() {
        CardView view = new CardView(context);
        view.setCardElevation(4);
        view.setRadius(0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, type_height);
        p.setMargins(margin, margin, margin, ViewUtil.toPx(2, context));
        p.gravity = Gravity.CENTER;
        view.setLayoutParams(p);
        view.setAlpha(0.7f);
        layout = new LinearLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // items are added once the row width is known
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before adding cells, so cells are added once.
                // Otherwise every later layout pass, including the one caused by adding these
                // cells, would append another set.
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (getItems() != null) {
                    // Example: a 1080 px row with the four items from getItems gives 270 px. This
                    // value only sizes the icon; the cells split the width through their weight of
                    // 1.
                    type_width = (int) (1f * layout.getWidth() / getItems().length);
                    // Starts at -1 and is incremented before use, so the first item gets position
                    // 0.
                    int counter = -1;
                    if (getItems() != null)
                        for (String item : getItems()) {
                            counter++;
                            View v = type(item, counter);
                            layout.addView(v);
                        }
                }
            }
        });
        view.addView(layout);
        return view;
    }

    /**
     * The cell is tagged with its position as a string and shares the row width equally with the
     * others through its weight of 1.
     */
    private View type(final String item, final int position) {
        RelativeLayout view = new RelativeLayout(context);
        view.setTag(String.valueOf(position));
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        ViewUtil.setBackground(view, context);
        View pic = new View(context);
        // The icon side is two thirds of the smaller of cell width and row height. With type_width
        // 270 and type_height 150 px (50 dp at 3x density), 150 is chosen and rounded to 100 px.
        int size = type_width > type_height ? type_height : type_width;
        size = Math.round(2f * size / 3f);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(size, size);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        pic.setLayoutParams(p);
        // Keeps the icon from taking taps, so the cell's listener receives them.
        pic.setClickable(false);

        view.addView(pic);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty placeholder items from getItems ignore clicks.
                if (!item.equals("")) {
                    context.model.getRide_0().setService_type(item);
                    // showHint runs only while the hint is hidden, so later selections change the
                    // text and colour without replaying the slide.
                    if (hint.getVisibility() == View.GONE)
                        showHint();
                    context.initRequest.update(5);
                    // The hint text is the item, four spaces, then its position.
                    setHint(true, item + "    " + position);
                }
            }
        });
        return view;
    }

    /**
     * Slides the hint along x from dimen[0] pixels to its laid-out place over 400 ms. setFillAfter
     * keeps the end state after the animation finishes.
     */
    private void showHint() {
        hint.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, dimen[0], Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        animation.setFillAfter(true);
        animation.setDuration(400);
        animation.setRepeatCount(0);
        hint.startAnimation(animation);
    }

    /**
     * Returns four entries: the first entry of the service list, then three empty strings, so the
     * row always has four equal cells. It returns null when services or its list is null, and then
     * no cells are added.
     */
    private String[] getItems() {
        if (context.services != null && context.services.getService_list() != null) {
            String[] items = {context.services.getService_list()[0], "", "", ""};
            return items;
        } else
            return null;
    }

    /**
     * A null service type means no cell has been picked yet, so the hint is shown in red with a
     * fixed prompt instead of moving on.
     */
    @Override
    public void onNext() {
        if (context.model.getRide_0().getService_type() == null) {
            if (hint.getVisibility() == View.GONE)
                showHint();
            setHint(false, "یکی از سرویس های بالا را انتخاب کنید.");
        } else {
            context.showNext();
        }
    }

    /**
     * true uses hint_color, the card's starting colour; false uses red.
     */
    private void setHint(boolean green, String string) {
        text.setText(string);
        if (green)
            hint.setCardBackgroundColor(context.getResources().getColor(R.color.hint_color));
        else
            hint.setCardBackgroundColor(context.getResources().getColor(R.color.red));
    }
}
