/*
 * Shows the user's current credit on a screen built in code, and asks the server every time it
 * opens, since onCreate ends by calling onRetry. onRetry shows the loading overlay and calls
 * Rest.getCash. The answer comes back through the RestInterface callbacks, which do nothing once
 * onDestroy has set isClosed. A parsed answer is both stored through Utils.setCash and shown
 * formatted with the currency word. Errors and a lost connection switch ProgressView to a state
 * whose retry calls onRetry again.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Transactions screen: the user's credit as the server holds it, with retry on failure.
 */
public class MoneyActivity extends AppCompatActivity implements RestInterface, ProgressView.RetryInterface {
    public boolean isClosed;
    private ProgressView progressView;
    private Text credit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundResource(R.color.white);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(ViewUtil.toolbar(this, "تراکنش ها"));
        column.addView(ViewUtil.label(this, "اعتبار فعلی شما", 14));
        // Starts empty; onResponse writes the formatted credit here.
        column.addView(credit = ViewUtil.label(this, "", 20));
        root.addView(column);
        progressView = new ProgressView(this, root, Utils.getDimen(this), ViewUtil.toolbarSize(this));
        progressView.setInterface(this);
        setContentView(root);
        // Unlike the support number, nothing is cached between visits, so every open fetches the
        // credit anew.
        onRetry();
    }

    @Override
    public void onRetry() {
        progressView.showProgress(ProgressView.LOADING);
        new Rest(this).getCash(UserInstance.getUser(this), this);
    }

    @Override
    public void onResponse(String response) {
        if (isClosed)
            return;
        MoneyModel model = new Gson().fromJson(response, MoneyModel.class);
        // Gson gives null for an empty body, and that is shown as an error with a retry.
        if (model == null) {
            progressView.showProgress(ProgressView.ERROR);
        } else {
            progressView.hideProgress();
            // The credit is stored through Utils.setCash as well as shown, so the stored value
            // follows the server's figure.
            Utils.setCash(model.getUser_credit(), this);
            // getCash formats the number; the currency word is appended here, not taken from the
            // model.
            credit.setText(ViewUtil.getCash(model.getUser_credit()) + " تومان");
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
