/*
 * Main screen that lists the user's shipments and keeps the list current through local broadcasts
 * and results from RequestActivity. setBroad registers six receivers and onDestroy removes them.
 * New-data and order pushes reload the list, balance and name pushes update the drawer, location
 * pushes update the adapter, and EXIT finishes the screen. requestIsOpened is true from redirect
 * until RequestActivity returns, or until the list is shown again through onNewIntent; while it is
 * true, updateScreen only records isReceived, so the list is reloaded when the result arrives.
 * last_loc_update caches driver coordinates by tracking code, and get copies them into shipment
 * models.
 */
package ir.telritec.badpa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitMain;
import ir.telritec.badpa.instance.RideInstance;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.service.SocketModel;
import ir.telritec.badpa.service.SocketService;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public InitMain initMain;
    public boolean isClosed;
    /**
     * Taken from the TAG_ORDER extra at start, and later replaced by the order broadcast.
     */
    public String order_code;
    /**
     * Non-null when the screen was started with the LaunchActivity extra, for example by
     * PreLoginActivity after login; redirect passes it on as both key and value.
     */
    public String launch_code;
    /**
     * Set by every updateScreen call and never cleared, so after the first push every non-OK
     * result from RequestActivity also reloads the list.
     */
    public boolean isReceived;
    public boolean requestIsOpened;

    /**
     * Maps a tracking code to {lat, lng}. add writes entries and get reads them; entries are never
     * removed.
     */
    public HashMap<String, double[]> last_loc_update = new HashMap<>();
    /**
     * Calls super.finish directly, skipping this class's finish override, so isClosed becomes true
     * only later in onDestroy.
     */
    private BroadcastReceiver exit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.super.finish();
        }
    };
    private BroadcastReceiver order = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A push without the TAG_ORDER extra is ignored and leaves order_code unchanged.
            if (intent.getStringExtra("TAG_ORDER") != null) {
                order_code = intent.getStringExtra("TAG_ORDER");
                updateScreen();
            }
        }
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only whether the DATA_ array is present matters; its contents are not read.
            String[] data = intent.getStringArrayExtra("DATA_");
            if (data != null) {
                updateScreen();
            }
        }
    };
    private BroadcastReceiver balance = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // DATA_ is parsed as a double. A non-numeric value throws NumberFormatException,
                // which is caught and logged, so the drawer keeps its old price.
                String data = intent.getStringExtra("DATA_");
                if (data != null) {
                    if (initMain != null && initMain.drawer != null) {
                        initMain.drawer.updatePrice(Double.valueOf(data));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private BroadcastReceiver update_name = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("UPDATE_NAME");
                if (data != null) {
                    if (initMain != null && initMain.drawer != null) {
                        initMain.drawer.updateName(data);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private BroadcastReceiver update_model = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("INTENT_LOCATION_NORMAL");
                if (data != null) {
                    SocketModel model = new Gson().fromJson(data, SocketModel.class);
                    // Updates are dropped when the mobile number is missing or either coordinate
                    // is exactly 0.
                    if (model != null && model.getMobile_no() != null && model.getLat() != 0 && model.getLng() != 0) {
                        if (initMain != null && initMain.adapter != null) {
                            initMain.adapter.updateModel(model);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order_code = getIntent().getStringExtra("TAG_ORDER");
        launch_code = getIntent().getStringExtra(LaunchActivity.class.getSimpleName());
        // When started with the launch extra and no order, RequestActivity opens at once, carrying
        // the in-progress ride if there is one. startMain then skips setData under the same
        // condition, so the list loads only when a result or push arrives.
        if (launch_code != null && order_code == null) {
            if (RideInstance.getInstance().isInProgress()) {
                redirect(RideInstance.getInstance().getModel(), false);
            } else {
                redirect(null, false);
            }
        }
        startMain();
    }

    private void startMain() {
        initMain = new InitMain(this);
        setContentView(initMain.getView());
        initMain.setPager();
        // This is the negation of the redirect condition in onCreate, so exactly one of the two
        // paths loads data at start.
        if (launch_code == null || order_code != null) {
            initMain.setData();
        }
        setBroad();
    }


    public void check(HistoryModel historyModel) {
        if (historyModel.isUpgrade()) {
            initMain.showSnackbar(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only an intent whose action is RequestActivity's simple name is handled. getIntent is
        // not replaced, so order_code and launch_code keep their start values.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(RequestActivity.class.getSimpleName())) {
            // The list is on screen again, so later pushes reload it.
            requestIsOpened = false;
            initMain.clear();
            initMain.setData();
        }
    }

    private void setBroad() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("REST_O_FCM"));
        LocalBroadcastManager.getInstance(this).registerReceiver(update_name, new IntentFilter("UPDATE_NAME"));
        LocalBroadcastManager.getInstance(this).registerReceiver(balance, new IntentFilter("REST_B_FCM"));
        LocalBroadcastManager.getInstance(this).registerReceiver(exit, new IntentFilter("EXIT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(order, new IntentFilter("TAG_ORDER"));
        LocalBroadcastManager.getInstance(this).registerReceiver(update_model, new IntentFilter("INTENT_LOCATION_NORMAL"));
    }

    /**
     * Marks isReceived even when the reload is skipped. The reload and its toast happen only while
     * RequestActivity is not open, and exceptions from setData are logged.
     */
    private void updateScreen() {
        isReceived = true;
        if (initMain != null && !requestIsOpened) {
            try {
                initMain.setData();
                Toast.makeText(this, "در حال بروزرسانی", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back first closes the right-side drawer. Otherwise it reopens RequestActivity instead of
        // finishing this screen.
        if (initMain.layout.isDrawerOpen(Gravity.RIGHT)) {
            initMain.layout.closeDrawer(Gravity.RIGHT);
        } else {
            exitApp();
        }
    }

    private void exitApp() {
        redirect(null, false);
    }

    @Override
    public void finish() {
        isClosed = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        try {
            // Removes all six receivers registered in setBroad.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(exit);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(order);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(balance);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(update_name);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(update_model);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_EXIT finishes this screen too, and result 1 reopens RequestActivity.
        if (requestCode == RequestActivity.REQUEST_CODE) {
            if (resultCode == RequestActivity.RESULT_EXIT) {
                finish();
            } else if (resultCode == 1) {
                redirect(null, false);
            } else {
                // Any other result means the list is visible again. It reloads on RESULT_OK, or
                // when a push arrived at any time, and then checkData may send the user straight
                // back.
                requestIsOpened = false;
                if (resultCode == RESULT_OK) {
                    updateScreen();
                } else if (isReceived) {
                    updateScreen();
                }
                checkData(data);
            }
        }
    }

    /**
     * A returned intent whose action equals RequestActivity.RESULT_REDIRECT reopens
     * RequestActivity.
     */
    private void checkData(Intent data) {
        if (data != null && data.getAction() != null && data.getAction().equals(RequestActivity.RESULT_REDIRECT)) {
            redirect(null, false);
        }
    }

    /**
     * The model travels as JSON in the intent action. REORDER_TO_FRONT, added unless noFlag is
     * true, brings an existing RequestActivity forward. requestIsOpened is set before starting, so
     * pushes that arrive in the meantime do not reload the hidden list.
     */
    public void redirect(ShipmentModel model, boolean noFlag) {
        requestIsOpened = true;
        Intent intent = new Intent();
        if (model != null) {
            intent.setAction(new Gson().toJson(model));
        }
        if (!noFlag) {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        intent.setClass(this, RequestActivity.class);
        if (launch_code != null) {
            intent.putExtra(launch_code, launch_code);
        }
        startActivityForResult(intent, RequestActivity.REQUEST_CODE);
    }

    @Override
    public void onRefresh() {
        initMain.setData();
    }

    public void connectService(ShipmentModel model) {
        // SocketService receives the model as JSON in the intent action, with a fixed subscription
        // mode and a value computed by SocketService.checkModelNormal.
        model.setSubscription_mode("user-subscribe-order");
        model.setSubscription_value(SocketService.checkModelNormal(model));
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }

    /**
     * A new position for the same tracking code overwrites the old one.
     */
    public void add(String tracking_code, double lat, double lng) {
        last_loc_update.put(tracking_code, new double[]{lat, lng});
    }

    /**
     * Looks up the model's own tracking code first, and ride_0's code only when the first is not
     * cached; getRide_0 must then be non-null. Pairs whose sum is zero are skipped. For example,
     * {35.7, 51.4} sums to 87.1 and is copied, but {0, 0} is not. A cached zero pair under the
     * first code does not fall back to ride_0.
     */
    public void get(ShipmentModel model) {
        if (model.getTracking_code() != null && last_loc_update.containsKey(model.getTracking_code())) {
            double[] latLng = last_loc_update.get(model.getTracking_code());
            if (latLng != null && latLng[0] + latLng[1] != 0) {
                model.setDriver_lng(latLng[1]);
                model.setDriver_lat(latLng[0]);
            }
        } else if (model.getRide_0().getTracking_code() != null && last_loc_update.containsKey(model.getRide_0().getTracking_code())) {
            double[] latLng = last_loc_update.get(model.getRide_0().getTracking_code());
            if (latLng != null && latLng[0] + latLng[1] != 0) {
                model.setDriver_lng(latLng[1]);
                model.setDriver_lat(latLng[0]);
            }
        }


    }

    public void refresh(boolean refreshing) {
        // true is posted to the UI thread, but false is applied directly, so callers passing false
        // must already be on the UI thread.
        if (refreshing) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initMain.refreshLayout.setRefreshing(true);
                }
            });
        } else {
            initMain.refreshLayout.setRefreshing(false);
        }
    }
}
