/*
 * Runs its launch steps as a chain of network callbacks. A token refresh goes back through run(),
 * so a later pass repeats the permission check and then skips, through the fields skip, isValid
 * and isDone, whatever is already done. A TAG_ORDER extra in the starting intent skips the version
 * request and is forwarded both as a synchronous local broadcast and as an extra to MainActivity.
 * Before a signed-in user is routed, the stored push identifier is compared with the current token
 * and refreshed on the server when they differ. Every network callback first checks isClosed, so
 * responses after finish or destroy touch no views.
 */
package ir.telritec.badpa.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.init.InitLaunch;
import ir.telritec.badpa.instance.RideInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.model.user.VersioningModel;
import ir.telritec.badpa.rest.Api;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.service.SocketService;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.LogUtils;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Splash screen. It measures the layout once, gets location permission, checks the version, loads
 * ride history, then routes to MainActivity or PreLoginActivity. Every network step re-enters
 * run(), and the flags below keep finished steps from repeating. A debuggable build first asks for
 * the server address in showDialog, whose SET starts run().
 */
public class LaunchActivity extends Activity {
    /**
     * Static, so the debug dialog's checkbox choice outlasts this activity within the process.
     * Here it only seeds the checkbox's initial state.
     */
    public static boolean IS_TEST = false;
    /**
     * Request code that onRequestPermissionsResult matches before acting.
     */
    private static final int PERMISSION_ACCESS = 421;
    boolean isRun = false;
    /**
     * Set by finish and onDestroy. Every network callback below returns early when it is true.
     */
    public boolean isClosed;
    /**
     * skip is set by a TAG_ORDER extra and bypasses the version request. isValid turns true once
     * getData starts, so later passes skip that request too. isDone turns true on the first
     * runSystem, so later getData calls route at once without reloading history.
     */
    private boolean skip, isDone, isValid;
    private InitLaunch initLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while building the agent string is only logged, so logging cannot stop the
        // launch.
        printData();

        if (getIntent().getStringExtra("TAG_ORDER") != null)
            skip = true;

        initLaunch = new InitLaunch(this);
        setContentView(initLaunch.getView());

        // When no layout size has been stored yet, the first layout pass measures and stores it
        // before the logo is added. Otherwise the stored size is used at once.
        if (!Utils.isDimen(this)) {
            setObserver();
        } else {
            initLaunch.addLogo();
            start();
        }

    }

    private void start() {
        // Only debuggable builds stop at the server-address dialog. Release builds go straight
        // into run().
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            showDialog();
        else
            run();
    }

    private void printData() {
        try {
            Log.d("LaunchActivity", "onCreate() returned: " + Rest.getAgent(this, Api.VERSIONING));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void run() {
        runCode();
    }

    private void runCode() {
        // The Handler is created on the main thread, so the check runs there 100 ms later, after
        // the current caller has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!checkPermission()) {
                    // The answer arrives in onRequestPermissionsResult, which decides whether
                    // run() is tried again.
                    ActivityCompat.requestPermissions(LaunchActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSION_ACCESS);
                } else {
                    checkVersion();
                }
            }
        }, 100);
    }

    private void showDialog() {
        RelativeLayout layout = new RelativeLayout(this);

        final AppCompatEditText editText = new AppCompatEditText(this);
        // The fixed id lets the checkbox be placed below the field with RelativeLayout.BELOW. Both
        // places must use the same number.
        editText.setId(12457963);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Both views use half the margin on their sides. The checkbox gets twice the margin above
        // it to leave room below the field.
        int margin = ViewUtil.toPx(20, this);
        p.topMargin = margin;
        p.bottomMargin = margin;
        p.leftMargin = margin / 2;
        p.rightMargin = margin / 2;
        editText.setLayoutParams(p);
        editText.setSingleLine(false);
        editText.setTextColor(Color.DKGRAY);
        editText.setText("service.example");

        AppCompatCheckBox check = new AppCompatCheckBox(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, 12457963);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = margin * 2;
        params.bottomMargin = margin;
        params.leftMargin = margin / 2;
        params.rightMargin = margin / 2;
        check.setLayoutParams(params);
        check.setChecked(IS_TEST);
        check.setText("Simulate driver");
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written straight to the static field, so the choice holds even if the dialog is
                // closed without other action.
                IS_TEST = isChecked;
            }
        });

        layout.addView(editText);
        layout.addView(check);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout)
                .setMessage("SET (IP + PORT)\nexclude: (www.)-(http://)-(api/teez/...)")
                .setPositiveButton("SET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The typed address is applied before the socket service starts and before
                        // run() makes any request.
                        Attributes.dynamic(editText.getText().toString());
                        startService(new Intent(LaunchActivity.this, SocketService.class));
                        run();
                    }
                });

        AlertDialog dialog = builder.create();
        // With cancelling and outside taps disabled, SET is the only way forward, so a debug
        // launch always waits here.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setIcon(R.mipmap.ic_launcher);

        // The message view is looked up only when DialogUtil.show reports the dialog was shown.
        // findViewById can still return null, hence the check.
        if (DialogUtil.show(dialog, this)) {
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }
    }

    private boolean checkPermission() {
        // Below API 23, permissions are granted at install time. Because && binds tighter than ||,
        // both permissions must be granted on 23 and up.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // run() asks again after a denial the system may still show. A permanent denial answers at
        // once, so the error state waits for its retry instead of asking in a loop.
        if (requestCode == PERMISSION_ACCESS) {
            // Only the fine-location rationale is consulted when deciding to ask again.
            if (checkPermission() || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                run();
            else {
                // Retry restarts the whole chain from run(), including the permission request.
                initLaunch.progressView.setInterface(new ProgressView.RetryInterface() {
                    @Override
                    public void onRetry() {
                        run();
                    }
                });
                initLaunch.progressView.showProgress(ProgressView.ERROR);
                initLaunch.progressView.setText("دسترسی به موقعیت مکانی داده نشده است");
            }
        }
    }

    private void setObserver() {
        ViewTreeObserver vto = initLaunch.layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the size is stored and start() runs only
                // once even if layout happens again.
                initLaunch.layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Index 0 holds the width and index 1 the height, in that order, for
                // Utils.setDimen.
                float[] header_dimen = new float[2];
                header_dimen[0] = initLaunch.layout.getWidth();
                header_dimen[1] = initLaunch.layout.getHeight();

                Utils.setDimen(header_dimen, LaunchActivity.this);
                initLaunch.addLogo();
                start();
            }
        });
    }

    private void runSystem() {
        // Set first, so when checkToken has to refresh, the run() that follows reaches getData and
        // comes straight back here.
        isDone = true;

        if (Utils.isSigned(this)) {
            // false means a token refresh is in flight. Nothing more happens on this pass, and the
            // refresh callback calls run() again.
            if (checkToken()) {
                // sendBroadcastSync delivers to receivers that are already registered before it
                // returns, so a running screen sees the order before MainActivity is started.
                if (getIntent().getStringExtra("TAG_ORDER") != null) {
                    Intent intent = new Intent("TAG_ORDER");
                    intent.putExtra("TAG_ORDER", getIntent().getStringExtra("TAG_ORDER"));
                    LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
                }

                Intent intent = new Intent(this, MainActivity.class);
                // Passed on as well, and null when the starting intent had no order.
                intent.putExtra("TAG_ORDER", getIntent().getStringExtra("TAG_ORDER"));
                intent.putExtra(LaunchActivity.class.getSimpleName(), LaunchActivity.class.getSimpleName());
                // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(this, PreLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
    }

    private void checkVersion() {
        // Once isValid or skip is set, the version request is bypassed and the flow goes straight
        // to getData.
        if (!isValid && !skip) {
            // Retry repeats only the version request, which at that point has not passed yet.
            initLaunch.progressView.setInterface(new ProgressView.RetryInterface() {
                @Override
                public void onRetry() {
                    checkVersion();
                }
            });
            initLaunch.progressView.showProgress(ProgressView.LOADING);

            // The versioning request sends an empty UserModel and needs no saved user.
            new Rest(this).versioning(new UserModel(), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    if (!isClosed && response != null) {
                        try {
                            // An empty body makes Gson return null, so model.isUpdate throws
                            // NullPointerException. The catch logs it and takes the onError(null)
                            // path.
                            VersioningModel model = new Gson().fromJson(response, VersioningModel.class);
                            if (model.isUpdate()) {
                                initLaunch.progressView.hideProgress();
                                // The update path ends the chain. Nothing after this continues the
                                // launch.
                                updateSystem();
                            } else {
                                getData();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            LogUtils.log("Launch_handshake_response", e.getMessage(), LaunchActivity.this);
                            LogUtils.log("Launch_handshake_response", response, LaunchActivity.this);

                            onError(null);
                        }
                    }
                }

                @Override
                public void onError(String response) {
                    if (!isClosed) {
                        initLaunch.progressView.showProgress(ProgressView.ERROR);
                        ErrorUtil.classify(response, initLaunch.progressView);
                    }
                }

                @Override
                public void onInternet() {
                    if (!isClosed) {
                        initLaunch.progressView.showProgress(ProgressView.INTERNET);
                    }
                }
            });
        } else
            getData();
    }

    private void getData() {
        if (isDone) {
            runSystem();
        } else {
            // Set before the history request, so a retry through checkVersion after a history
            // error comes back here without asking for the version again.
            isValid = true;
            UserModel model = UserInstance.getUser(this);
            // Without a saved user there is no history to load, so routing happens at once.
            // runSystem then sends an unsigned user to PreLoginActivity.
            if (model == null) runSystem();
            else {
                new Rest(this).getHistory(UserInstance.getUser(this), new RestInterface() {
                    @Override
                    public void onResponse(String response) {
                        // The history may be null for an empty body. RideInstance.check receives
                        // whatever was parsed; a body that does not parse shows the error state.
                        if (!isClosed) {
                            HistoryModel model;
                            try {
                                model = new Gson().fromJson(response, HistoryModel.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                                onError(null);
                                return;
                            }
                            // The parsed history, which may be null, is handed over before routing
                            // so the next screen can use it.
                            RideInstance.check(model);
                            runSystem();
                        }
                    }

                    @Override
                    public void onError(String response) {
                        if (!isClosed) {
                            initLaunch.progressView.showProgress(ProgressView.ERROR);
                            ErrorUtil.classify(response, initLaunch.progressView);
                        }
                    }

                    @Override
                    public void onInternet() {
                        if (!isClosed) {
                            initLaunch.progressView.showProgress(ProgressView.INTERNET);
                        }
                    }
                });
            }
        }
    }

    private void updateSystem() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The button starts with no listener. The real one is attached in onShow, because
        // getButton returns the button only after the dialog is shown.
        builder.setPositiveButton("آپدیت کنید", null)
                .setTitle("نسخه جدید")
                .setMessage("برای استفاده از برنامه نیاز به نسخه جدید دارید.");

        AlertDialog dialog = builder.create();
        // Cancelling, back and outside taps are all disabled, so the launch stops on this dialog.
        // Each tap on the button just opens the site again.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // replace the default click handling so the dialog stays open
                Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        openUrl();
                    }
                });
            }
        });

        DialogUtil.show(dialog, this);
    }

    private void openUrl() {
        // Tries a specific browser package first. If it is missing, the caught
        // ActivityNotFoundException leads to clearing the package so any viewer can open the page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.service.example"));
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

    /**
     * Compares the stored push identifier with the current token. Because && binds tighter than
     * ||, the result is true when both are equal and non-null or both are null. For example,
     * stored "a" and current "a" passes, while stored null and current "b" starts a refresh.
     */
    private boolean checkToken() {
        final UserModel user = UserInstance.getUser(this);
        final String newToken = Utils.getToken(this);
        final String oldToken = user.getPush_notif_identifier();

        if (oldToken != null && newToken != null && oldToken.equals(newToken)
                || (oldToken == null && newToken == null))
            return true;
        else {
            // Retry calls checkToken again, which sends the refresh once more while the two tokens
            // still differ.
            initLaunch.progressView.setInterface(new ProgressView.RetryInterface() {
                @Override
                public void onRetry() {
                    checkToken();
                }
            });
            initLaunch.progressView.showProgress(ProgressView.LOADING);

            new Rest(this).refreshToken(oldToken, newToken, UserInstance.getUser(this), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    if (!isClosed) {
                        // The new token is saved before run() so the next pass finds them equal.
                        // With isValid and isDone already set, that pass goes through checkVersion
                        // and getData straight back to runSystem.
                        user.setPush_notif_identifier(newToken);
                        UserInstance.saveUser(user, LaunchActivity.this);
                        run();
                    }
                }

                @Override
                public void onError(String response) {
                    if (!isClosed) {
                        initLaunch.progressView.showProgress(ProgressView.ERROR);
                        ErrorUtil.classify(response, initLaunch.progressView);
                    }
                }

                @Override
                public void onInternet() {
                    if (!isClosed) {
                        initLaunch.progressView.showProgress(ProgressView.INTERNET);
                    }
                }
            });
            return false;
        }
    }

    @Override
    public void finish() {
        // Set before super.finish so responses still in flight are dropped.
        isClosed = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Also covers the case where the system destroys the activity without finish being called.
        isClosed = true;
        super.onDestroy();
    }
}
