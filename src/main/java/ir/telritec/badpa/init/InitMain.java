/*
 * Builds the main history screen for a MainActivity entirely in code. It is a right-side drawer
 * around a column of toolbar, tab strip and swipe-to-refresh pager, with a bottom new-request bar
 * and an empty-state panel layered on top. getView must run first, because it creates the views
 * that setPager, setData and showEmpty use later. setData fetches history through Rest, parses it
 * with Gson into a HistoryModel, hands it to the PagerAdaptor and then reveals the tabs and bottom
 * bar. Page changes from the tab strip re-run the empty-state check against DataInstance's send
 * and receive lists, and ProgressView retries call back into setData.
 */
package ir.telritec.badpa.init;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.adaptor.PagerAdaptor;
import ir.telritec.badpa.instance.DataInstance;
import ir.telritec.badpa.instance.RateInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.MarketUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

/**
 * Listens to the tab strip's page changes to track current_position and recolor tabs. It is also
 * ProgressView's retry target, so a failed or offline load can be restarted.
 */
public class InitMain implements ViewPager.OnPageChangeListener, ProgressView.RetryInterface {

    /**
     * The owning activity: it is the Context for every view, receives refresh and redirect calls,
     * and has its isClosed and isReceived flags read and written during loading.
     */
    private MainActivity context;

    public ProgressView progressView;
    public Text text;
    public SwipeRefreshLayout refreshLayout;
    private ViewPager pager;
    private View view;
    private PagerSlidingTabStrip tabStrip;
    private CoordinatorLayout frame;

    /**
     * Screen dimensions from Utils.getDimen, passed on to ProgressView, InitDrawer and
     * PagerAdaptor.
     */
    private float[] dimen;

    /**
     * Pixel sizes fixed at construction; tab_size is 45dp and request_size 50dp through
     * ViewUtil.toPx, so at a density of 3 they come to 135 and 150 px.
     */
    private int toolbar_size, tab_size, request_size;

    /**
     * Ids set on the empty-state panel and the new-request bar so findViewById on `all` can find
     * them again; another view with the same id in that tree would be found instead.
     */
    private static final int EMPTY_ID = 58547;
    private static final int LOGO_ID = 8427801;
    private static final int NEW_REQUEST = 2480002;

    /**
     * Set when a history request starts and cleared by whichever callback runs, so setData calls
     * made while a request is pending do nothing.
     */
    private boolean isLoading;

    public DrawerLayout layout;

    public InitDrawer drawer;

    /**
     * Starts at 1 to match setPager's initial setCurrentItem(1), so the empty-state logic takes
     * the send branch before any page event arrives.
     */
    private int current_position = 1;

    private static final String ERSAL_TEXT = "سفرهای شما در این بخش\n" +
            "قابل پیگیری است";

    private static final String DARAFT_TEXT = "سفرهای شما در این بخش\n" +
            "قابل پیگیری است";

    /**
     * Stacks the main column, the new-request bar and the empty-state panel; later children draw
     * over earlier ones, and the id lookups in setData and showEmpty search this tree.
     */
    private RelativeLayout all;

    public PagerAdaptor adapter;

    /**
     * Only measures and stores sizes; no views exist until getView is called.
     */
    public InitMain(MainActivity con) {
        context = con;
        dimen = Utils.getDimen(context);
        toolbar_size = ViewUtil.toolbarSize(context);
        tab_size = ViewUtil.toPx(45, context);
        request_size = ViewUtil.toPx(50, context);
    }

    public View getView() {

        layout = new DrawerLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundResource(R.color.base);

        // The content is added before the drawer panel because DrawerLayout expects the main
        // content as its first child.
        layout.addView(view());

        drawer = new InitDrawer(context, dimen, layout);
        layout.addView(drawer.drawer());

        return layout;
    }

    private View view() {

        frame = new CoordinatorLayout(context);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        all = new RelativeLayout(context);
        all.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ProgressView is attached to `all` and given the combined toolbar and tab height; setData
        // and its callbacks later hide it or switch it to error and no-connection states.
        progressView = new ProgressView(context, all, dimen, tab_size + toolbar_size);

        LinearLayout box = new LinearLayout(context);
        box.setBackgroundResource(R.color.base);
        box.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        box.setLayoutParams(pp);

        box.addView(toolbar());

        box.addView(tabs());

        box.addView(pager());

        all.addView(box);

        // Added after the column, so the bottom bar overlays the pager's lower edge instead of
        // pushing the column up.
        all.addView(newRequest());


        frame.addView(all);

        return frame;
    }

    private View newRequest() {
        // A full-width strip of request_size height pinned to the parent's bottom, holding a
        // centered label and icon with a click layer over all of it.
        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(NEW_REQUEST);
        layout.setBackgroundResource(R.color.secondary);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, request_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(p);
        // The bar starts hidden and takes up no space, until the history has loaded.
        layout.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            layout.setElevation(40);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.addRule(RelativeLayout.CENTER_IN_PARENT);
        box.setLayoutParams(pp);
        box.addView(text());
        box.addView(button());

        layout.addView(box);

        // The click layer matches the whole bar and is added last, so a tap anywhere on the bar
        // reaches its listener rather than the label or icon.
        layout.addView(clickable());

        return layout;
    }

    private View button() {
        // The icon is five twelfths of the bar height, rounded; with request_size 150 px that is
        // 62.5, rounded to 63 px.
        int size = Math.round((5f * request_size) / 12f);
        int margin = ViewUtil.toPx(12, context);
        View view = new View(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setElevation(10);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.leftMargin = margin;
        view.setLayoutParams(p);
        view.setBackgroundResource(R.mipmap.add_white);
        return view;
    }

    private View text() {
        Text text = new Text(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        text.setLayoutParams(p);
        text.setSingleLine(true);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setTextColor(Color.WHITE);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setText("سفارش جدید");
        return text;
    }

    private View clickable() {
        View view = new View(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setElevation(4);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewUtil.setBackground(view, context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap on the bar is handed to the activity's redirect with null and false;
                // what happens next is decided there.
                context.redirect(null, false);
            }
        });
        return view;
    }

    private View pager() {
        refreshLayout = new SwipeRefreshLayout(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            refreshLayout.setElevation(5);
        // WRAP_CONTENT height with weight 1 in the vertical column makes the refresh layout take
        // all the height left below toolbar and tabs.
        refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        refreshLayout.setColorSchemeResources(R.color.color2);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.toolbar_drawer);
        // The refresh spinner starts tab_size px above the layout's top and settles toolbar_size
        // px below it.
        refreshLayout.setProgressViewOffset(false, -tab_size, toolbar_size);
        // Pull-to-refresh events go to the activity, which therefore has to implement
        // SwipeRefreshLayout.OnRefreshListener.
        refreshLayout.setOnRefreshListener(context);
        pager = new ViewPager(context);
        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        refreshLayout.addView(pager);

        return refreshLayout;
    }

    private View tabs() {
        tabStrip = new PagerSlidingTabStrip(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            tabStrip.setElevation(4);
        tabStrip.setBackgroundResource(R.color.white);
        tabStrip.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tab_size));
        tabStrip.setDividerColorResource(R.color.transparent);
        tabStrip.setShouldExpand(true);
        tabStrip.setUnderlineColorResource(R.color.transparent);
        tabStrip.setIndicatorHeight(ViewUtil.toPx(2, context));
        tabStrip.setIndicatorColor(context.getResources().getColor(R.color.color1));
        // The strip stays hidden until a history response has been applied in setData.
        tabStrip.setVisibility(View.GONE);
        return tabStrip;
    }

    private View toolbar() {
        Toolbar toolbar = new Toolbar(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(8);
        // Zeroing both sets of insets removes the Toolbar's default start padding so the buttons
        // can sit at its edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setBackgroundResource(R.color.color1);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size));

        toolbar.addView(navigation());
        toolbar.addView(title());
        toolbar.addView(back());

        return toolbar;
    }

    private View back() {
        AppButton button = new AppButton(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(toolbar_size, toolbar_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(p);
        button.setResource(R.mipmap.backspace_black);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onBackPressed();
            }
        });
        return button;
    }

    private View title() {
        Text text = new Text(context);
        Toolbar.LayoutParams p = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Color.WHITE);
        text.setText("سوابق سفارشات");
        text.setSingleLine(true);
        return text;
    }

    private View navigation() {
        AppButton button = new AppButton(context, true);
        Toolbar.LayoutParams p = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
        p.gravity = Gravity.RIGHT;
        button.setLayoutParams(p);
        button.setResource(R.mipmap.ic_navigation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the drawer attached at the right edge, matching the navigation button's
                // right gravity.
                layout.openDrawer(Gravity.RIGHT);
            }
        });
        return button;
    }

    /**
     * Call after getView. The adapter has to be on the pager before tabStrip.setViewPager builds
     * one tab per page from it, and setItems can only style tabs once they exist.
     */
    public void setPager() {
        adapter = new PagerAdaptor(context, dimen);
        pager.setAdapter(adapter);
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(this);
        setItems();
        // Starts on page 1, the send page, matching current_position's default.
        pager.setCurrentItem(1);
    }

    /**
     * Runs at most one history request at a time; errors and lost connection leave ProgressView in
     * a state whose retry comes back here through onRetry.
     */
    public void setData() {
        try {
            if (!isLoading) {
                isLoading = true;
                context.isReceived = false;
                progressView.setInterface(this);
                // The activity's refresh state is turned on here and turned off only when a
                // response is applied.
                context.refresh(true);
                Rest rest = new Rest(context);
                rest.getHistory(UserInstance.getUser(context), new RestInterface() {
                    @Override
                    public void onResponse(final String response) {
                        // Callbacks that arrive after the activity has closed are dropped, so
                        // views of a finished screen are not touched.
                        if (!context.isClosed) {
                            progressView.hideProgress();
                            // The response is applied 400 ms after the progress view hides, on the
                            // thread whose looper this Handler uses.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    context.refresh(false);
                                    adapter.removeList();
                                    // Gson returns null for an empty response; setList still
                                    // receives that null, but context.check is skipped for it.
                                    HistoryModel history = new Gson().fromJson(response, HistoryModel.class);
                                    adapter.setList(history);
                                    tabStrip.setVisibility(View.VISIBLE);
                                    // Reveals the new-request bar, hidden since newRequest built
                                    // it, by looking up NEW_REQUEST in `all`.
                                    all.findViewById(NEW_REQUEST).setVisibility(View.VISIBLE);
                                    if (history != null)
                                        context.check(history);
                                    isLoading = false;
                                    // The rate and market checks run after every applied response,
                                    // not only the first.
                                    RateInstance.check(context);
                                    MarketUtil.check(context);
                                }
                            }, 400);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (!context.isClosed) {
                            progressView.showProgress(ProgressView.ERROR);
                            // ErrorUtil.classify gets the raw error text and the progress view to
                            // present it on.
                            ErrorUtil.classify(error, progressView);
                            isLoading = false;
                        }
                    }

                    @Override
                    public void onInternet() {
                        if (!context.isClosed) {
                            // Lost connection has its own progress state; both this state and the
                            // error state lead back to setData through onRetry.
                            progressView.showProgress(ProgressView.INTERNET);
                            isLoading = false;
                        }
                    }
                });
            }
        } catch (Exception e) {
            // An exception thrown while starting the request is logged here and setData is
            // scheduled again after 1000 ms; exceptions inside the callbacks are not caught here,
            // since those run later.
            e.printStackTrace();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setData();
                }
            }, 1000);
        }
    }

    private void setItems() {
        // Assumes the strip's first child is the LinearLayout of tabs and that every tab is a
        // TextView; otherwise the casts throw.
        LinearLayout layout = (LinearLayout) tabStrip.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            final TextView tv = (TextView) layout.getChildAt(i);
            ViewUtil.set(tv, context);
            // The 13dp size is applied after ViewUtil.set, so it wins over any size that call
            // sets.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // current_position is the pager's page index. Page 1, the start page, selects the send
        // list and its empty-state image; page 0 takes the receive branch.
        current_position = position;
        // Refreshes the empty-state panel for the new page. The loop then paints the selected tab
        // black and the rest dark gray, comparing tab index to page index, one tab per page.
        setText();
        LinearLayout layout = (LinearLayout) tabStrip.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView tv = (TextView) layout.getChildAt(i);
            if (i == position)
                tv.setTextColor(Color.BLACK);
            else
                tv.setTextColor(Color.DKGRAY);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onRetry() {
        setData();
    }

    /**
     * The empty view is tracked only by EMPTY_ID inside `all`. The id checks guarantee that at
     * most one copy is ever attached, however often this is called. Only the page shown
     * (position equal to current_position) adds or removes it.
     */
    public void showEmpty(boolean show, int position) {
        if (position == current_position) {
            if (show) {
                if (all.findViewById(EMPTY_ID) == null)
                    all.addView(createEmpty());
            } else {
                if (all.findViewById(EMPTY_ID) != null)
                    all.removeView(all.findViewById(EMPTY_ID));
            }
        }
    }

    /**
     * Builds a new panel each time and stores its label and image in the text and view fields.
     * setText later uses those fields to retarget whichever panel was built last.
     */
    private View createEmpty() {
        int margin = ViewUtil.toPx(10, context);
        int size_width = ViewUtil.toPx(100, context);
        // Height keeps an 893:689 ratio to the width; a 100dp width of 300 px gives 893 × 300 /
        // 689 = 388.8, truncated to 388 px.
        int size_height = (int) ((893f * size_width) / 689f);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        p.setMargins(margin, 0, margin, 0);
        layout.setLayoutParams(p);
        layout.setId(EMPTY_ID);

        text = new Text(context);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(pp);
        text.setTextColor(Color.DKGRAY);
        text.setSingleLine(false);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        text.setGravity(Gravity.CENTER);

        view = new View(context);
        LinearLayout.LayoutParams ppp = new LinearLayout.LayoutParams(size_width, size_height);
        ppp.gravity = Gravity.CENTER_HORIZONTAL;
        ppp.bottomMargin = margin;
        view.setLayoutParams(ppp);
        // The image is created GONE, so the panel shows only its label until the image is made
        // visible.
        view.setVisibility(View.GONE);

        // Same page test as setText: page 1 gets the send image and text, any other page the
        // receive ones.
        if (current_position == 1) {
            view.setBackgroundResource(R.mipmap.send);
            text.setText(ERSAL_TEXT);
        } else {
            view.setBackgroundResource(R.mipmap.receive);
            text.setText(DARAFT_TEXT);
        }

        layout.addView(view);
        layout.addView(text);
        return layout;
    }

    /**
     * Decides emptiness from DataInstance's shared lists for the current page rather than from the
     * adapter, so those lists must be filled before a page change for the result to be correct.
     */
    private void setText() {
        if (current_position == 1) {
            if (DataInstance.getInstance().getSend_list().size() == 0)
                showEmpty(true, current_position);
            else
                showEmpty(false, current_position);

            // A panel that already exists is not rebuilt by showEmpty, so its image and text are
            // switched to the new page's here. The fields may also point at a removed panel, which
            // this update leaves detached.
            if (text != null && view != null) {
                view.setBackgroundResource(R.mipmap.send);
                text.setText(ERSAL_TEXT);
            }
        } else {
            if (DataInstance.getInstance().getReceive_list().size() == 0)
                showEmpty(true, current_position);
            else
                showEmpty(false, current_position);
            if (text != null && view != null) {
                view.setBackgroundResource(R.mipmap.receive);
                text.setText(DARAFT_TEXT);
            }
        }
    }

    /**
     * isFcm picks one of two fixed messages and the matching action; either snackbar stays on
     * screen until it is dismissed or replaced.
     */
    public void showSnackbar(final boolean isFcm) {
        Snackbar snackbar;
        if (isFcm)
            snackbar = Snackbar.make(frame, "جهت برقراری ارتباط بهتر و بهبود اتصال با اطلس، نرم افزار گوگل پلی استور را بروزرسانی کنید."
                    , Snackbar.LENGTH_INDEFINITE);
        else
            snackbar = Snackbar.make(frame, "نسخه جدید نرم افزار موجود است، با بروزرسانی از آخرین امکانات و تغییرات مطلع شوید."
                    , Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.setAction("بروزرسانی", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFcm)
                    try {
                        // Shows Google Play services' resolution dialog, with request code 2404,
                        // only for user-resolvable errors. It then asks the library to make the
                        // services available whatever the check returned.
                        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                        int result = googleAPI.isGooglePlayServicesAvailable(context);
                        if (result != ConnectionResult.SUCCESS) {
                            if (googleAPI.isUserResolvableError(result)) {
                                googleAPI.getErrorDialog(context, result, 2404).show();
                            }
                        }
                        googleAPI.makeGooglePlayServicesAvailable(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else
                    showUpdate();
            }
        });
        snackbar.show();
    }

    /**
     * Opens the app's store page through an ACTION_VIEW intent; if no installed app can handle it,
     * startActivity throws and the exception is only logged.
     */
    private void showUpdate() {
        try {
            String url = "https://cafebazaar.ir/app/ir.atlastaxi.user";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the same adapter again makes ViewPager discard its current pages and rebuild them
     * from the adapter; before setPager the adapter is null and nothing happens.
     */
    public void clear() {
        if (adapter != null && pager != null)
            pager.setAdapter(adapter);
    }

}
