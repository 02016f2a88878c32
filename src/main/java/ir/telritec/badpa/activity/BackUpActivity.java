/*
 * Shows the support screen, built in code, with a label for the call-center number and a button
 * that dials it. The number is kept in a static field, so once one instance has fetched it, later
 * instances show it at once and skip the request. Only while that field is still null does
 * onCreate call onRetry, which shows the loading state and asks Rest for the number. The answer
 * comes back through the RestInterface callbacks, each of which does nothing after onDestroy has
 * set isClosed, and ProgressView's retry leads back into onRetry.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.CallCenterModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.CallUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Support screen: the call-center phone and a button that dials it.
 */
public class BackUpActivity extends AppCompatActivity implements RestInterface, ProgressView.RetryInterface {
    /**
     * The call-center phone number, fetched once per process (ShipmentPanel reads it too).
     */
    public static String CALL_CENTER_PHONE;
    /**
     * Set in onDestroy; each Rest callback checks it so a late answer does not touch the views of
     * a destroyed screen.
     */
    public boolean isClosed;
    private ProgressView progressView;
    private Text phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundResource(R.color.white);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(ViewUtil.toolbar(this, "پشتیبانی"));
        column.addView(ViewUtil.label(this, "برای پیگیری سفارش ها و هر پرسشی با پشتیبانی تماس بگیرید:", 14));
        // The label is kept in phone so onResponse can fill it when the number arrives, since the
        // static field may still be null at this point.
        column.addView(phone = ViewUtil.label(this, CALL_CENTER_PHONE, 20));
        column.addView(ViewUtil.button(this, "تماس با پشتیبانی", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a number has been fetched, the button does nothing.
                if (CALL_CENTER_PHONE != null)
                    CallUtil.call(BackUpActivity.this, CALL_CENTER_PHONE);
            }
        }));
        root.addView(column);
        progressView = new ProgressView(this, root, Utils.getDimen(this), ViewUtil.toolbarSize(this));
        progressView.setInterface(this);
        setContentView(root);
        // A number cached by an earlier instance means no request is made and the progress overlay
        // never shows.
        if (CALL_CENTER_PHONE == null)
            onRetry();
    }

    @Override
    public void onRetry() {
        progressView.showProgress(ProgressView.LOADING);
        new Rest(this).getCallCenter(UserInstance.getUser(this), this);
    }

    @Override
    public void onResponse(String response) {
        if (isClosed)
            return;
        CallCenterModel model = new Gson().fromJson(response, CallCenterModel.class);
        // An answer without a number is treated like a failure, which leaves the static field null
        // so the next screen opened asks again.
        if (model == null || model.getCENTER_PHONE() == null) {
            progressView.showProgress(ProgressView.ERROR);
        } else {
            progressView.hideProgress();
            CALL_CENTER_PHONE = model.getCENTER_PHONE();
            phone.setText(CALL_CENTER_PHONE);
        }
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
