/*
 * Shows the signed-in user's balance and lets them pick an amount to top up through a web page.
 * onCreate finishes at once when no saved user exists. Otherwise it builds the InitCharge view,
 * requests the balance and registers a local broadcast receiver that can replace the shown price.
 * A click checks InitCharge's selected amount and opens a URL built from the user's tokens, that
 * amount and the optional order code taken from the intent action. The isClosed flag, set by
 * finish and onDestroy, makes late network callbacks leave the views alone.
 */
package ir.telritec.badpa.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitCharge;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChargeActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String DEFAULT = "DEFAULT";
    /**
     * Set by finish and onDestroy. Every getCash callback checks it so a response that arrives
     * after the screen closes does not touch the views.
     */
    public boolean isClosed;
    /**
     * Read from the DEFAULT extra, and 0 when the starting intent has none.
     */
    public double value;
    private UserModel userModel;
    private String route, order_code;
    private InitCharge initCharge;
    /**
     * Receives "REST_B_FCM" local broadcasts while the activity lives. It is registered only after
     * initCharge exists, so onReceive can use it.
     */
    private BroadcastReceiver balance = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing "DATA_" extra is ignored. A non-numeric string makes Double.valueOf
                // throw, and the catch only logs it, so the shown price stays as it was.
                String data = intent.getStringExtra("DATA_");
                if (data != null) initCharge.setTextPrice(Double.valueOf(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent action carries the order code. Null means a plain top-up, and setRoute then
        // leaves out the o parameter.
        order_code = getIntent().getAction();
        value = getIntent().getDoubleExtra(DEFAULT, 0);
        userModel = UserInstance.getUser(this);

        // Without a saved user there is nothing to charge, so the screen closes before any view or
        // receiver is set up.
        if (userModel == null) {
            finish();
        } else {
            initCharge = new InitCharge(this);
            setContentView(initCharge.getView());

            getCash();
            setBroad();
        }
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        // Unregistering pairs with setBroad so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balance);
        super.onDestroy();
    }

    private void setBroad() {
        LocalBroadcastManager.getInstance(this).registerReceiver(balance, new IntentFilter("REST_B_FCM"));
    }

    private void getCash() {
        // Retry runs the whole of getCash again, which re-sets this interface and shows the
        // loading state before the new request.
        initCharge.progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                getCash();
            }
        });
        initCharge.progressView.showProgress(ProgressView.LOADING);

        new Rest(this).getCash(UserInstance.getUser(this), new RestInterface() {
            @Override
            public void onResponse(String response) {
                Log.d("REST", "getCash() returned: " + response);
                if (!isClosed) {
                    // Gson returns null for an empty body, and that case falls to the error state
                    // instead of reaching initCharge.show.
                    MoneyModel moneyModel = new Gson().fromJson(response, MoneyModel.class);
                    if (moneyModel == null) {
                        initCharge.progressView.showProgress(ProgressView.ERROR);
                    } else {
                        initCharge.progressView.hideProgress();
                        initCharge.show(moneyModel);
                    }
                }
            }

            @Override
            public void onError(String response) {
                if (!isClosed) {
                    initCharge.progressView.showProgress(ProgressView.ERROR);
                    ErrorUtil.classify(response, initCharge.progressView);

                }
            }

            @Override
            public void onInternet() {
                if (!isClosed) {
                    initCharge.progressView.showProgress(ProgressView.INTERNET);
                }
            }
        });
    }

    /**
     * The amount is a double, so it is written with a decimal point. For example, 1000 gives
     * "&p=1000.0", and with order code 55 the URL ends "&p=1000.0&o=55".
     */
    private void setRoute(double amount) {
        if (order_code == null)
            route = "https://service.example/api/teez/topup_credit" + "?a=" + userModel.getAPI_token() + "&t=" + userModel.getToken() + "&p=" + amount;
        else
            route = "https://service.example/api/teez/topup_credit" + "?a=" + userModel.getAPI_token() + "&t=" + userModel.getToken() + "&p=" + amount + "&o=" + order_code;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // Set before super.finish so callbacks that arrive while the activity is finishing are
        // already ignored.
        isClosed = true;
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // The route is built before validation but is only used by openUrl. 0 shows the
        // nothing-selected toast, 300 shows the minimum toast, and 500 or more opens the page.
        setRoute(initCharge.selected_value);
        if (initCharge.selected_value == 0)
            Toast.makeText(this, "مبلغی انتخاب نشده است", Toast.LENGTH_LONG).show();
        else if (initCharge.selected_value < 500)
            Toast.makeText(this, "حداقل شارژ 500 تومان است", Toast.LENGTH_LONG).show();
        else
            openUrl();
    }

    private void openUrl() {
        // The flag lets the page open in its own task. A specific browser package is tried first.
        // If that package is not installed, ActivityNotFoundException is caught and the package is
        // cleared so the system picks any app that can view the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            intent.setPackage(null);
            startActivity(intent);
        }
    }
}
