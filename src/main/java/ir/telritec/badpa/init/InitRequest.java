/*
 * Builds the request screen and moves it between steps 4 to 10. The content is a RelativeLayout
 * with the map, the centre pin, a full-size panel frame, the toolbar and the progress view.
 * setView is the single entry point for a step change: it clears the picking callbacks when
 * leaving steps 6 and 7, sets the pin and title, puts the step's action in the toolbar, and then
 * either loads (step 4) or inserts InitPanel's panel. Step 4 either opens an existing order from
 * the action JSON at step 9 or 10, or creates a new order and fetches the services before moving
 * to 5. Much of the state (model, services, interfaces, progressView) lives on the
 * RequestActivity.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ServiceModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.HandleSituation;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

/**
 * Builds the request screen: the map, a pin at its centre while a point is picked, the bottom
 * panel of the current step (InitPanel), the toolbar with the step's action, and the drawer on
 * the right. Steps: 4 loading, 5 service type, 6 origin, 7 destinations, 8 details, 9 finding a
 * driver, 10 tracking.
 */
public class InitRequest {
    /**
     * Indexed by position minus 4, so step 4 maps to the first title and step 10 to the seventh.
     * For example, step 7 shows "انتخاب مقصد".
     */
    private static final String[] TITLES = {"در حال دریافت اطلاعات", "نوع سرویس", "انتخاب مبدأ", "انتخاب مقصد",
            "جزئیات سفارش", "جستجوی اطلس", "وضعیت سفر"};

    /**
     * The step last passed to setView. It starts at 0, so the first setView never runs the
     * leave-picking cleanup.
     */
    public int position;
    public int toolbar_size, demargin, shipment_size;
    public DrawerLayout drawerLayout;
    public InitDrawer drawer;
    /**
     * Child 0 is the action of the current step; empty when the step has none.
     */
    public RelativeLayout leftButton;
    public Text title;
    /**
     * Holds the view of the current step over the map.
     */
    public FrameLayout panel;
    private View pin;
    private RequestActivity context;
    private String action;
    private float[] dimen;
    private InitPanel initPanel;

    /**
     * dimen, the toolbar height and the 10 dp panel margin are computed once here and shared by
     * every panel built later.
     */
    public InitRequest(RequestActivity context, String action) {
        this.context = context;
        this.action = action;
        dimen = Utils.getDimen(context);
        toolbar_size = ViewUtil.toolbarSize(context);
        context.handler = new HandleSituation(context);
        initPanel = new InitPanel(context, dimen, ViewUtil.toPx(10, context));
    }

    /**
     * DrawerLayout takes its first child as the content, so the drawer is added after it.
     */
    public View getView() {
        drawerLayout = new DrawerLayout(context);
        drawerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout all = new RelativeLayout(context);
        all.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The map is added first, so the pin, the panel frame and the toolbar, added after it, are
        // drawn over it in that order.
        all.addView(context.getMapView(), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int size = ViewUtil.toPx(40, context);
        pin = new View(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(size, size);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        pin.setLayoutParams(p);
        pin.setVisibility(View.GONE);
        all.addView(pin);

        panel = new FrameLayout(context);
        all.addView(panel, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        all.addView(toolbar());
        // The progress view is stored on the activity, where loadServices and the panels use it.
        context.progressView = new ProgressView(context, all, dimen, toolbar_size);

        drawerLayout.addView(all);
        drawer = new InitDrawer(context, dimen, drawerLayout);
        drawerLayout.addView(drawer.drawer());
        return drawerLayout;
    }

    private View toolbar() {
        Toolbar toolbar = new Toolbar(context);
        // Elevation is set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(8);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setBackgroundResource(R.color.color1);
        toolbar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size));

        AppButton navigation = new AppButton(context, true);
        Toolbar.LayoutParams p = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
        // The navigation button sits on the right, matching the drawer that it opens from the
        // right.
        p.gravity = Gravity.RIGHT;
        navigation.setLayoutParams(p);
        navigation.setResource(R.mipmap.ic_navigation);
        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        title = new Text(context);
        Toolbar.LayoutParams pp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.CENTER;
        title.setLayoutParams(pp);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);

        leftButton = new RelativeLayout(context);
        Toolbar.LayoutParams ppp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toolbar_size);
        ppp.gravity = Gravity.LEFT;
        leftButton.setLayoutParams(ppp);

        toolbar.addView(navigation);
        toolbar.addView(title);
        toolbar.addView(leftButton);
        return toolbar;
    }

    /**
     * Leaving the point steps stops the nearby-driver updates. The title is set before the panel
     * is built, as the tracking panel writes its own title.
     */
    public void setView(int position) {
        boolean picking = position == 6 || position == 7;
        // Cleanup runs only when leaving the point steps for another step. For example, going from
        // 7 to 8 clears the callbacks and unsubscribes, while going from 6 to 7 keeps the
        // subscription and lets the new panel replace the interfaces.
        if ((this.position == 6 || this.position == 7) && !picking) {
            context.selectPanelInterface = null;
            context.cameraCallBack = null;
            context.unSubscribeProximity();
        }
        this.position = position;
        pin.setVisibility(picking ? View.VISIBLE : View.GONE);
        // Outside step 6 the destination icon is set, but the pin stays hidden unless the step is
        // 7.
        pin.setBackgroundResource(position == 6 ? R.mipmap.ic_source : R.mipmap.ic_destination);
        // The destination title is numbered only from the second destination on. For example, a
        // counter of 3 gives "انتخاب مقصد 3", while a counter of 1 adds nothing.
        title.setText(TITLES[position - 4] + (position == 7 && context.destination_counter > 1 ? " " + context.destination_counter : ""));
        panel.removeAllViews();
        update(position);
        // Step 4 builds no panel, because load chooses the next step and calls setView again.
        if (position == 4)
            load();
        else
            panel.addView(initPanel.getPanel(position));
    }

    /**
     * The map starts at the order's origin when there is one.
     */
    public void setMap() {
        // The camera moves only when both coordinates are present. The strings are parsed with
        // Double.valueOf, which throws on non-numeric text.
        DetailModel ride = context.model == null ? null : context.model.getRide_0();
        if (ride != null && ride.getSender_lat() != null && ride.getSender_lng() != null)
            context.getMap().moveCamera(new LatLng(Double.valueOf(ride.getSender_lat()), Double.valueOf(ride.getSender_lng())));
    }

    /**
     * Puts the step's action into the toolbar: "next" for 5 to 8, cancel at 10 while the order
     * can still be cancelled, none otherwise.
     */
    public void update(final int position) {
        leftButton.removeAllViews();
        // The label is "next" for 5 to 8. At 10 it is cancel unless the running ride's status is
        // "delivered" or "cancelled", and with no running ride at all, cancel is still shown. For
        // example, step 9, or step 10 with a delivered ride, gets no button.
        String label = position >= 5 && position <= 8 ? "بعدی" : null;
        DetailModel ride = MultipleUtil.getRunningRide(context);
        if (position == 10 && (ride == null || !"delivered".equals(ride.getStatus()) && !"cancelled".equals(ride.getStatus())))
            label = "لغو";
        if (label == null)
            return;
        Text button = new Text(context);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setGravity(Gravity.CENTER);
        int margin = ViewUtil.toPx(16, context);
        button.setPadding(margin, 0, margin, 0);
        button.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewUtil.setBackground(button, context);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each interface is checked at click time, because setView may have cleared it, or
                // the panel may not have registered, since the button was built.
                if (position == 5 && context.selectTypeInterface != null)
                    context.selectTypeInterface.onNext();
                else if ((position == 6 || position == 7) && context.selectPanelInterface != null)
                    context.selectPanelInterface.onNext();
                else if (position == 8 && context.specificationPanelInterface != null)
                    context.specificationPanelInterface.onNext();
                else if (position == 10 && context.shipmentUpdateInterface != null)
                    context.shipmentUpdateInterface.onCancel();
            }
        });
        leftButton.addView(button);
    }

    /**
     * An order in the action opens at its step: "registered" is still looking for a driver (9),
     * anything else is tracked (10). Without one a new order is made for the user and the service
     * list is loaded first.
     */
    private void load() {
        // action holds an order as JSON. It is parsed into the activity's model, and its first
        // ride's status picks the step, re-entering setView from step 4.
        if (action != null) {
            context.model = new Gson().fromJson(action, ShipmentModel.class);
            setView("registered".equals(context.model.getRide_0().getStatus()) ? 9 : 10);
            return;
        }
        // A new order starts with the sender's name and mobile taken from the stored user.
        context.isNewCreating = true;
        UserModel user = UserInstance.getUser(context);
        DetailModel ride = new DetailModel();
        ride.setSender_name(user.getName());
        ride.setSender_cellphone(user.getCellphone_no());
        context.model = new ShipmentModel();
        context.model.setRide_0(ride);
        loadServices();
    }

    private void loadServices() {
        final ProgressView progressView = context.progressView;
        // A retry repeats the whole request with the same callbacks.
        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                loadServices();
            }
        });
        progressView.showProgress(ProgressView.LOADING);
        new Rest(context).getHistory(UserInstance.getUser(context), new RestInterface() {
            @Override
            public void onResponse(String response) {
                if (!context.isClosed) {
                    // The response is parsed as the service list and kept on the activity for the
                    // service-type step that setView(5) builds next.
                    context.services = new Gson().fromJson(response, ServiceModel.class);
                    progressView.hideProgress();
                    setView(5);
                }
            }

            @Override
            public void onError(String error) {
                if (!context.isClosed) {
                    progressView.showProgress(ProgressView.ERROR);
                    ErrorUtil.classify(error, progressView);
                }
            }

            @Override
            public void onInternet() {
                if (!context.isClosed)
                    progressView.showProgress(ProgressView.INTERNET);
            }
        });
    }

    /**
     * Called when a driver is assigned during the search; the tracking panel built next draws the
     * photo from the order, so there is nothing to refresh here.
     */
    public void setDriverPhoto() {
    }

    /**
     * True only when a first ride exists and its payment method is exactly "credit". It is false
     * when there is no model or no ride.
     */
    public boolean isPayedFromCredit() {
        return context.model != null && context.model.getRide_0() != null && "credit".equals(context.model.getRide_0().getPayment_method());
    }
}
