/*
 * Hosts the shipment-order flow as numbered steps that InitRequest draws, with
 * InitRequest.position recording the current step. onCreate builds InitRequest, opens step 4, sets
 * up the map and registers local broadcast receivers for balance, name and exit events.
 * Order-status broadcasts move the flow from step 9 to step 10 and then update ride status and
 * driver location. The subscribe methods send the shared ShipmentModel to SocketService for live
 * tracking, and onDestroy unsubscribes and unregisters. Price and discount maps keyed by id feed
 * the cost getters, and finish() or reboot() choose the result returned to the caller.
 */
package ir.telritec.badpa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.init.InitRequest;
import ir.telritec.badpa.init.panel.LocationModel;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.CostModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ServiceModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.service.SocketModel;
import ir.telritec.badpa.service.SocketService;
import ir.telritec.badpa.util.HandleSituation;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.view.BookmarkView;
import ir.telritec.badpa.view.ProgressView;

import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RequestActivity extends MapBaseActivity {

    /**
     * Request and result values exchanged with callers; finish sends RESULT_REDIRECT as the action
     * of the result intent after reOpen, and RESULT_EXIT when a launch code is present.
     */
    public static final int REQUEST_CODE = 257;
    public static final int REQUEST_CODE_HISTORY = 259;
    public static final String RESULT_REDIRECT = "RESULT_REDIRECT";
    public static final int RESULT_EXIT = 69;
    /**
     * Once true, finish() does nothing, so a second call neither resets the result nor finishes
     * again.
     */
    public boolean isClosed;
    public BookmarkView bookmarkUtil;
    public InitRequest initRequest;
    public boolean isChanged;
    public boolean isNewCreating;
    public ServiceModel services;
    public ShipmentModel model;
    public boolean isNotInitiate;
    public boolean locationIsSelected_source;
    public boolean locationIsSelected_destination1;
    public boolean locationIsSelected_destination2;
    public boolean locationIsSelected_destination3;
    public boolean locationIsSelected_destination4;
    public boolean price_is_added;
    public LatLng source, destination1, destination2, destination3, destination4;
    public InitPanel.FindInterface findingInterface;
    public InitPanel.ShipmentUpdateInterface shipmentUpdateInterface;
    /**
     * Amounts keyed by Long id; the getters below either add up every value or read the entry with
     * the largest key.
     */
    public Map<Long, Double> current_price = new HashMap<>();
    public Map<Long, Double> current_discount = new HashMap<>();
    public Map<Long, Double> current_price_two_ways = new HashMap<>();
    public Map<Long, Double> current_discount_two_ways = new HashMap<>();
    public Map<Long, CostModel> current_price_list = new HashMap<>();
    public ProgressView progressView;
    public InitPanel.SpecificationPanelInterface specificationPanelInterface;
    public InitPanel.SelectPanelInterface selectPanelInterface;
    public InitPanel.SelectTypeInterface selectTypeInterface;
    public boolean requestAdded;
    public HandleSituation handler;
    public String order_id;
    /**
     * Highest destination index; restart() reads it from MultipleUtil.getCounter and marks indices
     * 0 through it inclusive.
     */
    public int destination_counter = 0;
    public String launch_code;
    public boolean restarted;
    /**
     * Stays true for 2000 ms after a first back press in exit(); a second press inside that window
     * finishes the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    private String action;
    /**
     * Set only by reOpen(); it makes finish() skip the RESULT_EXIT branch and attach a
     * RESULT_REDIRECT intent.
     */
    private boolean isOpenFresh;

    /**
     * Handles "REST_B_FCM" broadcasts carrying the new balance as a string in DATA_; text that
     * Double.valueOf cannot parse throws, is caught below, and leaves the drawer unchanged.
     */
    private BroadcastReceiver balance = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                final String newPrice = intent.getStringExtra("DATA_");

                if (newPrice != null && initRequest != null && initRequest.drawer != null) {
                    initRequest.drawer.updatePrice(Double.valueOf(newPrice));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles "UPDATE_NAME" broadcasts and passes the new name to the drawer, but only once
     * initRequest and its drawer exist.
     */
    private BroadcastReceiver update_name = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                final String newName = intent.getStringExtra("UPDATE_NAME");

                if (newName != null && initRequest != null && initRequest.drawer != null) {
                    initRequest.drawer.updateName(newName);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launch code is read from an extra whose key is LaunchActivity's simple class name;
        // when it is non-null, finish() returns RESULT_EXIT.
        launch_code = getIntent().getStringExtra(LaunchActivity.class.getSimpleName());

        // With no stored user the screen closes at once, so initRequest stays null and none of the
        // receivers is registered.
        if (UserInstance.getUser(this) == null) {
            Toast.makeText(this, "کاربر ثبت نشده است!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            this.action = getIntent().getAction();
            // The intent action is passed to InitRequest and kept in action, where exit() checks
            // it for null.
            this.initRequest = new InitRequest(this, action);
            setContentView(initRequest.getView());
            initRequest.setView(4);

            initRequest.setMap();
            // Receivers are registered only after initRequest exists, because they read
            // initRequest.drawer.
            setBroad();
        }

    }

    private void setBroad() {
        LocalBroadcastManager.getInstance(this).registerReceiver(balance, new IntentFilter("REST_B_FCM"));
        LocalBroadcastManager.getInstance(this).registerReceiver(exit, new IntentFilter("EXIT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(update_name, new IntentFilter("UPDATE_NAME"));
    }

    /**
     * Left empty; the result is chosen in finish() and reboot() instead.
     */
    @Override
    public void setResult() {

    }

    public void showNext() {
        initRequest.setView(initRequest.position + 1);
    }

    public void showPrevious() {

        // Going back never lands on step 5: from step 6 this returns and the current view stays.
        if (initRequest.position - 1 == 5)
            return;

        initRequest.setView(initRequest.position - 1);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so inflated views get the fonts the library is
        // configured with.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {

        // An open right drawer takes the back press, which only closes it.
        if (initRequest.drawerLayout != null && initRequest.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            initRequest.drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (initRequest.leftButton == null || initRequest.leftButton.getChildCount() <= 0 || initRequest.leftButton.getChildAt(0) == null || initRequest.leftButton.getChildAt(0).isClickable()) {
            backWard();
        }
    }

    private void backWard() {
        // Steps 5 and below, 9 and 10 leave through exit(); steps 6 and 7 go to the select panel,
        // and nothing happens if none is set; any other step, such as 8, goes back one step.
        if (initRequest.position <= 5) {
            exit();
        } else if (initRequest.position == 7 || initRequest.position == 6) {
            if (this.selectPanelInterface != null)
                selectPanelInterface.onBackward();
        } else if (initRequest.position == 9) {
            exit();
        } else if (initRequest.position == 10) {
            exit();
        } else {
            showPrevious();
        }
    }

    public void exit() {
        // The double-press check applies when the screen was opened with no action and no request
        // was added, or when MultipleUtil.isInGoing reports the model; otherwise reboot() closes
        // at once.
        if ((action == null && !requestAdded) || MultipleUtil.isInGoing(model)) {
            if (doubleBackToExitPressedOnce) {
                finish();
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "برای خروج یکبار دیگر برگشت را بزنید", Toast.LENGTH_SHORT).show();
                // The Handler posts to this thread's looper; after 2000 ms the flag resets, so a
                // later single press only shows the toast again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            reboot();
        }
    }

    /**
     * Calls Activity.finish through super and skips this class's finish override, so no result is
     * set and isClosed is left unchanged.
     */
    private BroadcastReceiver exit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RequestActivity.super.finish();
        }
    };

    /**
     * data[0] holds the broadcast's tracking code; it must match ride_0 or, when
     * MultipleUtil.isMultiple holds, one ride in ride_0's list. model and ride_0 must be non-null.
     */
    private boolean isFromThisOrder(String[] data) {

        if (model.getRide_0().getTracking_code() != null && data[0].equals(model.getRide_0().getTracking_code())) {
            return true;
        } else {
            if (MultipleUtil.isMultiple(this)) {
                for (DetailModel ride : model.getRide_0().getRides()) {
                    if (ride.getTracking_code() != null && ride.getTracking_code().equals(data[0])) {
                        return true;
                    }
                }
                return false;
            } else
                return false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AddressActivity returns the chosen address as JSON in the result intent's action, not in
        // an extra.
        if (requestCode == AddressActivity.REQUEST_CODE && resultCode == RESULT_OK && data.getAction() != null) {
            if (this.selectPanelInterface != null) {
                AddressListModel.AddressModel model_locations = new Gson().fromJson(data.getAction(), AddressListModel.AddressModel.class);
                if (model_locations != null) {
                    selectPanelInterface.onAddressResult(model_locations);
                }
            }
        }
    }

    private void unregister() {
        try {
            // Removes only the order-status receiver; the balance, exit, name, location and
            // proximity receivers stay registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isClosed keeps the result from being set twice. With a launch code the result is
     * RESULT_EXIT, unless reOpen asks for a fresh order screen, and isClosed is left unset on that
     * path.
     */
    @Override
    public void finish() {
        if (!isClosed) {
            if (launch_code != null && !isOpenFresh) {
                this.setResult(RESULT_EXIT);
            } else {
                isClosed = true;
                // isChanged picks RESULT_OK over RESULT_CANCELED, and isOpenFresh adds a
                // RESULT_REDIRECT intent to either one; for example, reOpen with no change returns
                // RESULT_CANCELED with the redirect intent.
                if (isChanged) {
                    if (isOpenFresh)
                        this.setResult(RESULT_OK, new Intent(RESULT_REDIRECT));
                    else
                        this.setResult(RESULT_OK);
                } else {
                    if (isOpenFresh)
                        this.setResult(RESULT_CANCELED, new Intent(RESULT_REDIRECT));
                    else
                        this.setResult(RESULT_CANCELED);
                }
            }
            super.finish();
        }
    }

    /**
     * check() unsubscribes from SocketService before the receivers are removed and the base class
     * tears down. A screen closed before it had an order (no stored user) has nothing to
     * unsubscribe.
     */
    @Override
    protected void onDestroy() {
        check();
        // Set after check() so that a finish call arriving during teardown sets no result.
        this.isClosed = true;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(balance);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(exit);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(update_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void check() {
        if (model == null)
            return;
        // Each unsubscribe sends its own SocketService intent, the location one first and then the
        // proximity one.
        unSubscribeLocation();
        unSubscribeProximity();
    }

    public void reOpen() {
        // The flag must be set before finish() runs, because finish() reads it to choose the
        // redirect path.
        isOpenFresh = true;
        finish();
    }

    /**
     * For example, a counter of 2 calls setLocationIsSelected for 0, 1 and 2, then shows step 8;
     * handler must already be set.
     */
    public void restart() {
        this.restarted = true;

        // Statuses are cleared before the counter is read, so the count reflects the emptied
        // state.
        MultipleUtil.emptyStatus(this);
        destination_counter = MultipleUtil.getCounter(this);

        for (int i = 0; i <= destination_counter; i++) {
            handler.setLocationIsSelected(i);
        }

        this.initRequest.setView(8);
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Layout of the array: 0 tracking code, 1 status, 2 driver name, 3 cellphone, 4 photo
            // link, 5 and 6 a location pair, 7 plate, 8 vehicle make.
            String[] data = intent.getStringArrayExtra("DATA_");

            // Arrays with fewer than five entries, or for another order, are ignored before any
            // index is read.
            if (data == null || data.length < 5 || !isFromThisOrder(data)) {
                return;
            }

            if (initRequest.position == 9) {

                // At step 9, any of these three statuses copies the driver fields into ride_0,
                // stops this receiver, and moves to step 10; "notfound" only stops the receiver
                // and notifies the finding panel.
                if (data[1].equals("assigned") || data[1].equals("pickedup") || data[1].equals("arrived_sender")) {

                    unregister();

                    model.getRide_0().setStatus(data[1]);
                    model.getRide_0().setDriver_name(data[2]);
                    model.getRide_0().setDriver_cellphone(data[3]);
                    model.getRide_0().setDriver_photo_link(data[4]);

                    // The plate is read only when the array has at least eight entries, so a
                    // five-entry array leaves it unchanged.
                    if (data.length >= 8) {
                        model.getRide_0().setPlate(data[7]);
                    }

                    // Runs after setDriver_photo_link so that the photo uses the new link.
                    initRequest.setDriverPhoto();

                    if (findingInterface != null)
                        findingInterface.onNext();

                    initRequest.setView(10);

                } else if (data[1].equals("notfound")) {
                    unregister();
                    if (findingInterface != null)
                        findingInterface.onNotFound();

                }
            } else if (initRequest.position == 10 && model.getRide_0() != null) {

                if (data[1] == null)
                    return;

                // At step 10 the status goes to the running ride from MultipleUtil, not to ride_0;
                // "delivered" also stores that ride's tracking code in order_id.
                DetailModel detailModel = MultipleUtil.getRunningRide(RequestActivity.this);
                if (detailModel == null)
                    return;

                if (data[1].equals("delivered"))
                    order_id = detailModel.getTracking_code();

                // At step 10, indices 7 and 8 fill the plate number and vehicle make on ride_0; at
                // step 9, index 7 went to setPlate instead.
                if (data.length >= 9 && (data[7] != null && data[8] != null)) {
                    model.getRide_0().setDriver_plate_number(data[7]);
                    model.getRide_0().setDriver_vehicle_make(data[8]);
                }

                detailModel.setStatus(data[1]);

                if (shipmentUpdateInterface != null)
                    shipmentUpdateInterface.onUpdate();
            }

            // Runs at every step, including right after the step-9 branch switched to step 10,
            // whenever indices 5 and 6 are both present; they are passed in that order.
            if (data.length >= 7 && data[6] != null && data[5] != null && shipmentUpdateInterface != null) {
                shipmentUpdateInterface.onLocation(new String[]{data[5], data[6]});
            }
        }
    };

    /**
     * The subscription mode and value are written onto the shared model, and the whole model is
     * sent as JSON in the intent action; model must be non-null.
     */
    public void subscribeLocation() {
        LocalBroadcastManager.getInstance(this).registerReceiver(subscribeLocation, new IntentFilter("INTENT_LOCATION_TRACKING"));

        model.setSubscription_mode("user-subscribe-order-realtime");
        model.setSubscription_value(SocketService.checkModelLocation(model));
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }

    public void subscribeProximity(LatLng latLng) {

        // Unregistering first keeps repeated calls from stacking duplicate registrations;
        // LocalBroadcastManager ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribeProximity);

        LocalBroadcastManager.getInstance(this).registerReceiver(subscribeProximity, new IntentFilter("INTENT_LOCATION_PROXIMITY"));

        // The coordinates stay on the shared model, so later JSON sent by the other subscribe and
        // unsubscribe calls carries them too.
        model.setLng(latLng.longitude);
        model.setLat(latLng.latitude);
        model.setSubscription_mode("user-subscribe-proximity");
        model.setSubscription_value(SocketService.checkModelProximity(model));
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }

    /**
     * Parses each tracking broadcast into a LocationModel and hands it to the shipment panel, if
     * one is set.
     */
    private BroadcastReceiver subscribeLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String result = intent.getStringExtra("INTENT_LOCATION_TRACKING");

            if (result != null) {
                LocationModel model = new Gson().fromJson(result, LocationModel.class);
                if (shipmentUpdateInterface != null)
                    shipmentUpdateInterface.onUpdateMap(model);
            }
        }
    };

    /**
     * A missing result, or one without locations, sends update(null) to the select panel;
     * otherwise rider markers are moved on the map before the panel is updated.
     */
    private BroadcastReceiver subscribeProximity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String result = intent.getStringExtra("INTENT_LOCATION_PROXIMITY");
            if (result != null) {
                SocketModel model = new Gson().fromJson(result, SocketModel.class);

                if (model != null && model.getLocations() != null) {
                    mapHelper.updateRiderLocation(model);
                    if (selectPanelInterface != null)
                        selectPanelInterface.update(model);
                } else if (selectPanelInterface != null)
                    selectPanelInterface.update(null);
            } else if (selectPanelInterface != null)
                selectPanelInterface.update(null);
        }
    };

    private void unSubscribeLocation() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribeLocation);

        // Uses the same mode string as subscribeLocation, with the value false.
        model.setSubscription_mode("user-subscribe-order-realtime");
        model.setSubscription_value(false);
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }

    public void unSubscribeProximity() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribeProximity);
        // Uses the same mode string as subscribeProximity, with the value false.
        model.setSubscription_mode("user-subscribe-proximity");
        model.setSubscription_value(false);
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }

    /**
     * Adds up every value; an empty map returns 0.0. For example, {1: 10.0, 2: 5.5} gives 15.5.
     */
    public double getCost() {
        double cash = 0.0;
        for (long key : current_price.keySet()) {
            cash += current_price.get(key);
        }
        return cash;
    }

    public double getDiscount() {
        double cash = 0.0;
        for (long key : current_discount.keySet()) {
            cash += current_discount.get(key);
        }
        return cash;
    }

    public double getCostTwoWays() {
        double cash = 0.0;
        for (long key : current_price_two_ways.keySet()) {
            cash += current_price_two_ways.get(key);
        }
        return cash;
    }

    public double getDiscountTwoWays() {
        double cash = 0.0;
        for (long key : current_discount_two_ways.keySet()) {
            cash += current_discount_two_ways.get(key);
        }
        return cash;
    }

    /**
     * Picks the largest key above zero; for keys 3, 7 and 5 it returns the value under 7. With no
     * key above zero it looks up key 0, and a missing entry unboxes null and throws
     * NullPointerException.
     */
    public double getLastCost() {
        long last_key = 0;
        for (long key : current_price.keySet()) {
            if (key > last_key) {
                last_key = key;
            }
        }
        return current_price.get(last_key);
    }

    public double getLastDiscount() {
        long last_key = 0;
        for (long key : current_discount.keySet()) {
            if (key > last_key) {
                last_key = key;
            }
        }
        return current_discount.get(last_key);
    }

    public double getLastCostTwoWays() {
        long last_key = 0;
        for (long key : current_price_two_ways.keySet()) {
            if (key > last_key) {
                last_key = key;
            }
        }
        return current_price_two_ways.get(last_key);
    }

    public double getLastDiscountTwoWays() {
        long last_key = 0;
        for (long key : current_discount_two_ways.keySet()) {
            if (key > last_key) {
                last_key = key;
            }
        }
        return current_discount_two_ways.get(last_key);
    }

    /**
     * The id must be in the map, because a missing id unboxes null and throws
     * NullPointerException; the same holds for getDiscountTwoWays(id).
     */
    public double getCostTwoWays(long id) {
        return current_price_two_ways.get(id);
    }

    public double getDiscountTwoWays(long id) {
        return current_discount_two_ways.get(id);
    }

    public void redirectToCharge(double value) {
        // The tracking code becomes the intent action and the amount goes in DEFAULT;
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running ChargeActivity forward instead of
        // stacking a new one.
        Intent intent = new Intent(model.getRide_0().getTracking_code());
        intent.putExtra("DEFAULT", value);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(this, ChargeActivity.class);
        startActivity(intent);
    }

    public void reboot() {
        // Result code 1 equals Activity.RESULT_FIRST_USER; calling super.finish bypasses the
        // override, so this result is not replaced and isClosed stays false.
        this.setResult(1);
        super.finish();
    }

    /**
     * A two-method callback for camera idle and move events; this class does not implement it
     * itself.
     */
    public interface CameraCallBack {
        void onCameraIdle();

        void onCameraMove();
    }

}
