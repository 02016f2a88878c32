/*
 * Runs the login or sign-up flow, chosen by a numeric code carried as the launching intent's
 * action. InitLogin builds the view and its steps. When the server response arrives, launch
 * (called directly, or from showAgreement's terms dialog) copies the returned user fields into
 * userModel, saves it, and returns RESULT_OK to the caller. The push notification identifier in
 * userModel is first taken from the stored token and is replaced whenever a local SIGN_BROADCAST
 * delivers a new one, so the saved user carries the latest value.
 */
package ir.telritec.badpa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.init.InitLogin;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.SignModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {
    public static final String SIGN_BROADCAST = "SIGN_BROADCAST";
    /**
     * Holds PreLoginActivity.LOGIN or SIGNUP, parsed from the intent action; any other value gets
     * the sign-up title and makes onBackPressed always finish.
     */
    public int action;
    public UserModel userModel = new UserModel();
    public InitLogin initLogin;
    /**
     * Set to true by finish and onDestroy and never reset within this class.
     */
    public boolean isClosed;
    /**
     * Receives a new push token id on SIGN_BROADCAST; if the extra is missing, null is passed to
     * the setter and replaces the identifier set in setBroad.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String push_id = intent.getStringExtra("PUSH_TOKEN_ID");
            userModel.setPush_notif_identifier(push_id);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action must be a decimal integer string: Integer.parseInt throws
        // NumberFormatException on a null or non-numeric action, and the activity then fails to
        // start.
        action = Integer.parseInt(getIntent().getAction());
        initLogin = new InitLogin(this);
        setContentView(initLogin.getView());
        // setView takes the step label; onBackPressed returns to these same two labels from the
        // number-confirmation step.
        if (action == PreLoginActivity.LOGIN) {
            initLogin.setView("ورود");
        } else {
            initLogin.setView("ثبت نام");
        }
        setBroad();
    }

    /**
     * Seeds the identifier from the stored token before registering, so userModel has a value even
     * if no broadcast ever arrives; onDestroy unregisters the receiver.
     */
    private void setBroad() {
        String push_token = Utils.getToken(this);
        userModel.setPush_notif_identifier(push_token);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("SIGN_BROADCAST"));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Gson maps the response onto SignModel; getUser_data must be non-null or a
     * NullPointerException is thrown. The user is saved and marked signed before RESULT_OK is set,
     * because PreLoginActivity treats RESULT_OK as the cue to open MainActivity.
     */
    public void launch(String response) {
        SignModel sign = new Gson().fromJson(response, SignModel.class);
        userModel.setCellphone_no(sign.getUser_data().getMobile_no());
        userModel.setToken(sign.getUser_data().getToken());
        userModel.setName(sign.getUser_data().getName());
        userModel.setUser_email(sign.getUser_data().getEmail());
        // The same email value fills both email fields.
        userModel.setEmail(sign.getUser_data().getEmail());
        UserInstance.saveUser(userModel, this);
        Utils.setSigned(this);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The dialog cannot be cancelled by the back key or an outside touch, and its only button is
     * confirm, so the user can continue only by accepting. Accepting stores the terms flag and
     * then calls launch with the same response.
     */
    public void showAgreement(final String response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("قوانین و مقررات").setMessage(getResources().getString(R.string.terms));
        builder.setPositiveButton("تایید میکنم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.setTerms(LoginActivity.this);
                launch(response);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        DialogUtil.show(dialog, this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored entirely while the progress view is loading.
        if (initLogin.progressView == null || initLogin.progressView.current_mode != ProgressView.LOADING) {
            // From the number-confirmation step, back returns to the first step of the same flow
            // instead of closing the screen. From any other step it finishes. current_step must be
            // non-null here.
            if (action == PreLoginActivity.LOGIN && initLogin.current_step.equals("تایید شماره")) {
                initLogin.setView("ورود");
            } else if (action == PreLoginActivity.SIGNUP && initLogin.current_step.equals("تایید شماره")) {
                initLogin.setView("ثبت نام");
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set again here because the activity can be destroyed by the system without finish being
        // called.
        isClosed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void finish() {
        isClosed = true;
        super.finish();
    }
}
