/*
 * Builds the side navigation drawer entirely in code: a white panel docked to the right edge,
 * holding a scrolling column with a profile header, one menu row per destination separated by thin
 * lines, and the app version at the bottom. Each clickable view carries its label string as a tag,
 * and the single onClick switches on that tag to start the matching activity or to close the
 * drawer. The header's name and credit views are kept in fields, so updateName and updatePrice can
 * refresh them after the drawer is built. The credit comes either from the cached value or from a
 * server request, depending on the hosting activity.
 */
package ir.telritec.badpa.init;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.activity.BackUpActivity;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.MoneyActivity;
import ir.telritec.badpa.activity.ProfileActivity;
import ir.telritec.badpa.activity.ReferActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.activity.SelectActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.LogUtils;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.Text;

public class InitDrawer implements View.OnClickListener {

    /**
     * Label constants do double duty: they are the visible row text, the view tags, and the case
     * keys in text() and onClick, so editing one changes all three consistently.
     */
    private static final String PROFILE = "پروفایل کاربری";
    private static final String REFER = "اعتبار رایگان";
    private static final String QUESTIONS = "سوالات متداول";
    private static final String HISTORY = "سوابق سفارشات";
    private static final String NEW = "سفارش جدید";
    private static final String BUY = "افزایش اعتبار";
    private static final String MONEY = "تراکنش ها";
    private static final String ADDRESSES = "اضافه کردن آدرس";
    private static final String ADDRESSES_LIST = "مشاهده آدرس ها";
    private static final String BACKUP = "پشتیبانی";
    private static final String SETTING = "تنظیمات";
    /**
     * Drawer panel width in pixels, fixed once in the constructor.
     */
    private int width;
    private float[] dimen;
    private int field_size;
    private int icon_size;
    private int profile_size;
    private int margin;
    private int small_margin;
    private Activity context;
    private DrawerLayout layout;

    private Text price;
    private Text name;
    /**
     * Fixed view ids that let the RelativeLayout rules in avatar() refer to the detail block.
     */
    private static final int AVATAR_ID = 147483;
    private static final int DETAIL_ID = 562848;

    /**
     * All sizes are converted from dp to pixels once here; for example dimen[0] = 1080 gives width
     * = 810.
     */
    public InitDrawer(Activity context, float[] dimen, DrawerLayout layout) {
        this.context = context;
        this.dimen = dimen;
        this.layout = layout;
        this.width = (int) (dimen[0] * 3 / 4);
        this.field_size = ViewUtil.toPx(50,context);
        this.icon_size = ViewUtil.toPx(20,context);
        this.profile_size = ViewUtil.toPx(100,context);
        this.margin = ViewUtil.toPx(10,context);
        this.small_margin = ViewUtil.toPx(7,context);
    }

    /**
     * Must run after the constructor and before anything expects name or price to exist, because
     * those fields are only assigned inside detail().
     */
    public View drawer() {
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundResource(R.color.white);
        DrawerLayout.LayoutParams p = new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        // Right gravity is what makes DrawerLayout treat this panel as the right-hand drawer,
        // matching closeDrawer(Gravity.RIGHT) in onClick.
        p.gravity = Gravity.RIGHT;
        layout.setLayoutParams(p);

        ScrollView view = new ScrollView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);

        // Rows are added in display order, and each row except the last is followed by a divider
        // line.
        box.addView(profile());
        box.addView(text(HISTORY));
        box.addView(line());
        box.addView(text(BUY));
        box.addView(line());
        box.addView(text(MONEY));
        box.addView(line());
        box.addView(text(ADDRESSES_LIST));
        box.addView(line());
        box.addView(text(ADDRESSES));
        box.addView(line());
        box.addView(text(BACKUP));
        box.addView(line());
        box.addView(text(REFER));
        box.addView(version());
        view.addView(box);
        layout.addView(view);

        return layout;
    }

    /**
     * If the package lookup throws, the exception is printed and the footer is returned with no
     * text.
     */
    private View version() {
        Text text = new Text(context);
        text.setSingleLine();
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, field_size));
        text.setTextColor(Color.GRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        text.setGravity(Gravity.CENTER);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            text.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * One-dp horizontal divider placed between menu rows.
     */
    private View line() {
        View view = new View(context);
        view.setBackgroundResource(R.color.drawer_line);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtil.toPx(1,context));
        view.setLayoutParams(p);
        return view;
    }

    /**
     * Header of profile_size (100dp) height. The clickable overlay is added last so it lies on top
     * of the avatar and detail views and catches taps anywhere in the header.
     */
    private View profile() {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundResource(R.color.toolbar_drawer);
        // Elevation only exists from Lollipop on, so older devices get a flat header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            layout.setElevation(8);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, profile_size);
        layout.setLayoutParams(p);
        layout.addView(avatar());
        layout.addView(detail());
        layout.addView(clickable());
        return layout;
    }

    /**
     * Creates the name and price views, stores them in the fields, then fills them immediately.
     * The name comes from the stored user, and the credit comes through fetchPrice, which may
     * finish later through a network callback.
     */
    private View detail() {
        LinearLayout layout = new LinearLayout(context);
        layout.setId(DETAIL_ID);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.rightMargin = margin * 2;
        layout.setLayoutParams(p);

        name = new Text(context);
        name.setSingleLine();
        // Long names are cut with an ellipsis at the end instead of wrapping, because the line is
        // single.
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.leftMargin = margin;
        name.setLayoutParams(pp);
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setGravity(Gravity.RIGHT);

        price = new Text(context);
        price.setSingleLine();
        LinearLayout.LayoutParams ppp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ppp.leftMargin = margin;
        price.setLayoutParams(ppp);
        price.setTextColor(Color.WHITE);
        price.setGravity(Gravity.RIGHT);
        price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        layout.addView(name);
        layout.addView(price);

        updateName(getUserName());
        fetchPrice(price);

        return layout;
    }

    /**
     * Pencil icon placed to the left of the detail block. It is created GONE, so it takes no space
     * until some code makes it visible.
     */
    private View avatar() {
        View view = new View(context);
        view.setId(AVATAR_ID);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewUtil.toPx(40,context), ViewUtil.toPx(40,context));
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.LEFT_OF, DETAIL_ID);
        p.rightMargin = margin * 2;
        view.setLayoutParams(p);
        view.setBackgroundResource(R.mipmap.pencil);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * Transparent overlay tagged PROFILE, so a tap on the header is routed through onClick to the
     * profile screen.
     */
    private View clickable() {
        View view = new View(context);
        view.setTag(PROFILE);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewUtil.setBackground(view, context);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Falls back to a fixed placeholder when the stored user has no name; updateName uses the same
     * placeholder for a null argument.
     */
    private String getUserName() {
        UserModel userModel = UserInstance.getUser(context);
        String name = userModel.getName();
        if (name == null)
            name = "نام شما";
        return name;
    }

    /**
     * Builds one menu row: a text view that takes the remaining width, then a fixed-size icon. The
     * row layout holds the tag and the click listener, so a tap anywhere in the row reaches
     * onClick with the label.
     */
    private View text(final String text) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, field_size));
        layout.setTag(text);

        Text tv = new Text(context);
        tv.setTag(text);
        tv.setSingleLine();
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tv.setText(text);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setTextColor(Color.DKGRAY);

        ViewUtil.setBackground(layout, context);
        layout.setOnClickListener(this);

        View view = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(icon_size, icon_size);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(p);
        // The icon is made non-clickable so taps on it fall through to the row.
        view.setClickable(false);
        // A label without a case here gets a row with no icon image.
        switch (text) {
            case HISTORY:
                view.setBackgroundResource(R.mipmap.sefareshat);
                break;
            case ADDRESSES_LIST:
                view.setBackgroundResource(R.mipmap.addrees);
                break;
            case NEW:
                view.setBackgroundResource(R.mipmap.new_request);
                break;
            case ADDRESSES:
                view.setBackgroundResource(R.mipmap.addrees);
                break;
            case BACKUP:
                view.setBackgroundResource(R.mipmap.support);
                break;
            case BUY:
                view.setBackgroundResource(R.mipmap.etebar);
                break;
            case MONEY:
                view.setBackgroundResource(R.mipmap.tarakonesh);
                break;
            case REFER:
                view.setBackgroundResource(R.mipmap.referal);
                break;
        }

        layout.addView(tv);
        layout.addView(view);
        return layout;
    }

    /**
     * Inside RequestActivity the cached credit is shown without a network call; elsewhere a fresh
     * value is requested. The loading label stays whenever the cache is missing, holds the
     * sentinel, fails to parse, or the request fails.
     */
    private void fetchPrice(final Text text) {
        if (context instanceof RequestActivity) {
            try {
                String cash = Utils.getCash(context);
                if (cash != null) {
                    double credit = Double.valueOf(cash);
                    // Integer.MAX_VALUE marks a credit that is not known yet
                    if (credit != Integer.MAX_VALUE) {
                        updatePrice(credit);
                    } else
                        text.setText("در حال بازیابی ...");
                } else
                    text.setText("در حال بازیابی ...");
            } catch (Exception e) {
                e.printStackTrace();
                text.setText("در حال بازیابی ...");
            }
        } else {
            text.setText("در حال بازیابی ...");
            // The loading text is shown first and is replaced only by a successful response. A
            // null model leaves the label and the cache untouched.
            new Rest(context).getCash(UserInstance.getUser(context), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    try {
                        MoneyModel model = new Gson().fromJson(response, MoneyModel.class);
                        if (model != null) {
                            // The fetched credit is stored through Utils.setCash, which is where
                            // the RequestActivity branch reads it back on a later build.
                            Utils.setCash(model.getUser_credit(), context);
                            updatePrice(model.getUser_credit());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.log("Drawer_getCash", e.getMessage(), context);
                        LogUtils.log("Drawer_getCash", response, context);
                        // A parse failure is treated like a network error, so the sentinel is
                        // stored and cached readers show the loading text.
                        onError(null);
                    }
                }

                @Override
                public void onError(String error) {
                    // Storing the sentinel keeps a later cached read from showing a value that was
                    // never confirmed.
                    Utils.setCash(Integer.MAX_VALUE, context);
                }

                @Override
                public void onInternet() {
                    Utils.setCash(Integer.MAX_VALUE, context);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Views without a tag are ignored. Every view given this listener carries a String tag,
        // which the cast below relies on.
        if (view.getTag() == null)
            return;

        Intent intent = new Intent();
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        switch ((String) view.getTag()) {
            case HISTORY:
                // If MainActivity is already showing, just close the drawer; otherwise open
                // MainActivity with RequestActivity's simple name as the intent action.
                if (context instanceof MainActivity)
                    layout.closeDrawer(Gravity.RIGHT);
                else {
                    intent.setClass(context, MainActivity.class);
                    intent.setAction(RequestActivity.class.getSimpleName());
                    context.startActivity(intent);
                }
                break;
            case ADDRESSES_LIST:
                intent.setClass(context, AddressActivity.class);
                context.startActivity(intent);
                break;
            case NEW:
                // In RequestActivity the action depends on isNewCreating: when it is set, reOpen()
                // is called, otherwise the drawer is closed. In MainActivity, redirect is called
                // instead.
                if (context instanceof RequestActivity) {
                    if (((RequestActivity) context).isNewCreating)
                        ((RequestActivity) context).reOpen();
                    else
                        layout.closeDrawer(Gravity.RIGHT);
                } else if (context instanceof MainActivity)
                    ((MainActivity) context).redirect(null, false);
                break;
            case PROFILE:
                intent.setClass(context, ProfileActivity.class);
                context.startActivity(intent);
                break;
            case BUY:
                intent.setClass(context, ChargeActivity.class);
                context.startActivity(intent);
                break;
            case MONEY:
                intent.setClass(context, MoneyActivity.class);
                context.startActivity(intent);
                break;
            case ADDRESSES:
                intent.setClass(context, SelectActivity.class);
                context.startActivity(intent);
                break;
            case BACKUP:
                intent.setClass(context, BackUpActivity.class);
                context.startActivity(intent);
                break;
            case REFER:
                intent.setClass(context, ReferActivity.class);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Saves the credit through UserInstance.setCash even when the header is not built yet. The
     * label is updated only if detail() has already created it.
     */
    public void updatePrice(double credit) {
        UserInstance.setCash(credit,context);
        if (price != null)
            price.setText("اعتبار " + ViewUtil.getCash(credit) + " تومان");
    }

    /**
     * Does nothing until detail() has created the name view.
     */
    public void updateName(String name_text) {
        if (name != null)
            if (name_text != null)
                name.setText(name_text);
            else
                name.setText("نام شما");
    }
}
