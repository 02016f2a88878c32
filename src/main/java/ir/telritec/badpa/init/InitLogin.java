/*
 * Runs the login flow in one screen whose form is rebuilt for each step, with the step's name
 * shown as the toolbar title. getView builds the toolbar, an empty form and the submit button.
 * setView fills the form with the step's fields, pre-filled from the activity's shared userModel.
 * onClick validates the fields, copies them into userModel and sends the request. The callback
 * then moves to the code step or hands the result to the activity. current_step ties these
 * together, so getView must run before setView, and setView before any click.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.LoginActivity;
import ir.telritec.badpa.activity.PreLoginActivity;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

/**
 * Builds the login screen: a toolbar titled with the current step, the step's form and a submit
 * button. "ثبت نام" asks name, mobile and email, "ورود" the mobile; both send an SMS code that
 * "تایید شماره" checks. getView() must run before setView().
 */
public class InitLogin implements View.OnClickListener, ProgressView.RetryInterface {
    public static final String LOGIN = "ورود", SIGNUP = "ثبت نام", VERIFY = "تایید شماره";
    /**
     * Fixed ids for each field and for the submit button.
     */
    public static final int NAME_ID = 5310421, PHONE_ID = 5310422, EMAIL_ID = 5310423, CODE_ID = 5310424, SUBMIT_ID = 5310425;
    public ProgressView progressView;
    /**
     * Set only by setView. onClick branches on it, and callBack captures it when a request is
     * sent.
     */
    public String current_step = "";
    private LoginActivity context;
    private int toolbar_size;
    private Text title, submit;
    private LinearLayout form;
    /**
     * These fields are recreated on each setView. name and email exist only after a signup step
     * has been shown, and the old references still point to views that have been removed from the
     * form.
     */
    private AppCompatEditText name, phone, email, code;

    public InitLogin(LoginActivity context) {
        this.context = context;
    }

    public View getView() {
        toolbar_size = ViewUtil.toolbarSize(context);
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundResource(R.color.white);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout toolbar = ViewUtil.toolbar(context, "");
        // The title is the toolbar's first child; setView names it after each step.
        title = (Text) toolbar.getChildAt(0);
        box.addView(toolbar);

        int margin = ViewUtil.toPx(20, context);
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(margin, margin, margin, 0);
        box.addView(form);

        submit = new Text(context);
        submit.setId(SUBMIT_ID);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtil.toPx(48, context));
        p.setMargins(margin, margin, margin, margin);
        submit.setLayoutParams(p);
        submit.setGravity(Gravity.CENTER);
        submit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        submit.setTextColor(Color.WHITE);
        submit.setBackgroundResource(R.color.color1);
        submit.setOnClickListener(this);
        box.addView(submit);
        layout.addView(box);

        progressView = new ProgressView(context, layout, Utils.getDimen(context), toolbar_size);
        // This object is the retry listener, so onRetry runs when the user retries from an error
        // or no-connection state.
        progressView.setInterface(this);
        progressView.setViews(submit);
        progressView.disable();
        return layout;
    }

    /**
     * Shows a step's form. Fields start with what the user typed before, so going back from the
     * code step keeps the number.
     */
    public void setView(String step) {
        // The step string serves both as the branch key and as the visible title.
        current_step = step;
        title.setText(step);
        form.removeAllViews();
        // Hides any progress left by the callback that called this, so the new form is visible.
        progressView.hideProgress();
        UserModel user = context.userModel;
        if (step.equals(VERIFY)) {
            // The code field is created empty each time, so a code typed earlier is not kept.
            code = field(CODE_ID, "کد پیامک شده", InputType.TYPE_CLASS_NUMBER, null);
            submit.setText("تایید");
        } else {
            if (step.equals(SIGNUP))
                name = field(NAME_ID, "نام و نام خانوادگی", InputType.TYPE_CLASS_TEXT, user.getName());
            // The phone field is present in both the login and signup steps. Because field appends
            // to the form, the call order gives the on-screen order: name, phone, email.
            phone = field(PHONE_ID, "شماره موبایل", InputType.TYPE_CLASS_PHONE, user.getCellphone_no());
            if (step.equals(SIGNUP))
                email = field(EMAIL_ID, "ایمیل (اختیاری)",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, user.getEmail());
            submit.setText("دریافت کد تایید");
        }
    }

    private AppCompatEditText field(int id, String hint, int type, String value) {
        AppCompatEditText editText = new AppCompatEditText(context);
        editText.setId(id);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = ViewUtil.toPx(10, context);
        editText.setLayoutParams(p);
        editText.setHint(hint);
        editText.setInputType(type);
        editText.setSingleLine(true);
        editText.setGravity(Gravity.RIGHT);
        editText.setText(value);
        form.addView(editText);
        return editText;
    }

    /**
     * Trims the input so that a field holding only spaces counts as empty.
     */
    private static String text(AppCompatEditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Checks the form; errors are shown on the field and nothing is sent.
     */
    @Override
    public void onClick(View view) {
        UserModel user = context.userModel;
        Rest rest = new Rest(context);
        // The code step checks only the code and sends it together with the same userModel that
        // carries the number sent before.
        if (current_step.equals(VERIFY)) {
            if (text(code).isEmpty()) {
                code.setError("کد تایید را وارد کنید");
                return;
            }
            progressView.showProgress(ProgressView.LOADING);
            rest.smsVerify(user, callBack(), text(code));
            return;
        }
        boolean signup = current_step.equals(SIGNUP);
        // Fields are checked in screen order, and the first empty one gets the error and stops the
        // send. Email is never checked, because it is optional.
        if (signup && text(name).isEmpty()) {
            name.setError("نام را وارد کنید");
            return;
        }
        if (text(phone).isEmpty()) {
            phone.setError("شماره موبایل را وارد کنید");
            return;
        }
        // The number is written into the shared userModel before sending, so it is pre-filled when
        // setView rebuilds a form.
        user.setCellphone_no(text(phone));
        progressView.showProgress(ProgressView.LOADING);
        if (signup) {
            user.setName(text(name));
            user.setEmail(text(email));
            rest.signUser(user, callBack());
        } else
            rest.logUser(user, callBack());
    }

    /**
     * A sent code leads to the code step; a checked code signs the user in, a signup after the
     * terms are accepted. A server error stays on the step.
     */
    private RestInterface callBack() {
        // The step is captured when the request is sent, so the response is handled according to
        // the step that sent it, even if current_step changes meanwhile.
        final String step = current_step;
        return new RestInterface() {
            @Override
            public void onResponse(String response) {
                // Once the activity has closed, the response is dropped without touching any view.
                if (context.isClosed)
                    return;
                progressView.hideProgress();
                // Both a login and a signup response lead to the code step. A code response goes
                // to the agreement when the activity's action is SIGNUP, and otherwise to launch,
                // with the server's response passed on.
                if (!step.equals(VERIFY))
                    setView(VERIFY);
                else if (context.action == PreLoginActivity.SIGNUP)
                    context.showAgreement(response);
                else
                    context.launch(response);
            }

            @Override
            public void onError(String response) {
                if (!context.isClosed) {
                    progressView.showProgress(ProgressView.ERROR);
                    ErrorUtil.classify(response, progressView);
                }
            }

            @Override
            public void onInternet() {
                if (!context.isClosed)
                    progressView.showProgress(ProgressView.INTERNET);
            }
        };
    }

    /**
     * Retry goes back to the form, which can then be sent again.
     */
    @Override
    public void onRetry() {
        progressView.hideProgress();
    }
}
