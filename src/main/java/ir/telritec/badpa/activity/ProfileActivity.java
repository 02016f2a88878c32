/*
 * Lets the user edit the name and email of the stored account on a form built in code. onCreate
 * reads the stored user and closes at once if there is none. The save button and ProgressView's
 * retry both go through onRetry, which checks the name and calls Rest.updateUser with the stored
 * mobile and the trimmed fields. On success onResponse writes the same trimmed values into the
 * stored user, saves it, broadcasts the name, shows a toast and closes; errors and a lost
 * connection switch the overlay to a retry state. Every Rest callback is ignored after onDestroy
 * sets isClosed.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ir.telritec.badpa.R;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Profile screen: name and email can be edited, the mobile is only shown. A saved profile is
 * stored with the user and the new name is broadcast as "UPDATE_NAME" for the drawers.
 */
public class ProfileActivity extends AppCompatActivity implements RestInterface, ProgressView.RetryInterface {
    public boolean isClosed;
    private ProgressView progressView;
    private EditText name, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserModel user = UserInstance.getUser(this);
        // With no stored user there is nothing to show or send, so the screen closes before any
        // view is built.
        if (user == null) {
            finish();
            return;
        }
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundResource(R.color.white);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(ViewUtil.toolbar(this, "پروفایل کاربری"));
        column.addView(ViewUtil.label(this, "نام", 13));
        // The fields start with the stored values, so saving without edits resends them unchanged.
        column.addView(name = ViewUtil.field(this, "نام و نام خانوادگی", user.getName()));
        column.addView(ViewUtil.label(this, "شماره موبایل", 13));
        // The mobile is only a label; onRetry sends the stored cellphone, never anything typed
        // here.
        column.addView(ViewUtil.label(this, user.getCellphone_no(), 16));
        column.addView(ViewUtil.label(this, "ایمیل", 13));
        column.addView(email = ViewUtil.field(this, "ایمیل (اختیاری)", user.getEmail()));
        column.addView(ViewUtil.button(this, "ذخیره", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving and retrying after an error take the same path, so the check on the name
                // applies to both.
                onRetry();
            }
        }));
        root.addView(column);
        progressView = new ProgressView(this, root, Utils.getDimen(this), ViewUtil.toolbarSize(this));
        progressView.setInterface(this);
        setContentView(root);
    }

    /**
     * Sends the form; an empty name is refused before any request.
     */
    @Override
    public void onRetry() {
        if (name.getText().toString().trim().isEmpty()) {
            name.setError("نام را وارد کنید");
            return;
        }
        // The overlay goes up only after the check, so an empty name never shows a loading state.
        progressView.showProgress(ProgressView.LOADING);
        UserModel user = UserInstance.getUser(this);
        // The fields are trimmed here and again in onResponse, reading the same widgets, so the
        // local copy matches what was sent as long as the fields are not edited while the request
        // runs.
        new Rest(this).updateUser(user, this, user.getCellphone_no(), name.getText().toString().trim(), email.getText().toString().trim());
    }

    @Override
    public void onResponse(String response) {
        if (isClosed)
            return;
        progressView.hideProgress();
        // the stored user is read again so nothing saved meanwhile (such as the balance) is lost
        UserModel user = UserInstance.getUser(this);
        user.setName(name.getText().toString().trim());
        user.setEmail(email.getText().toString().trim());
        UserInstance.saveUser(user, this);
        // Sent through LocalBroadcastManager, so only receivers in this app process get it; the
        // same string serves as both the action and the extra key.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("UPDATE_NAME").putExtra("UPDATE_NAME", user.getName()));
        Toast.makeText(this, "اطلاعات ذخیره شد", Toast.LENGTH_SHORT).show();
        // Closing on success returns to the screen that opened the profile.
        finish();
    }

    @Override
    public void onError(String error) {
        if (!isClosed) {
            progressView.showProgress(ProgressView.ERROR);
            ErrorUtil.classify(error, progressView);
        }
    }

    @Override
    public void onInternet() {
        if (!isClosed)
            progressView.showProgress(ProgressView.INTERNET);
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
