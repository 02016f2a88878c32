package ir.telritec.badpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.view.Text;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() {
        StandIn.start();
    }

    /** Runs the looper (its clock too) until the activity starts another one. */
    static Intent next(Activity activity) {
        StandIn.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherStartShowsLogoAndLoadingText() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        RelativeLayout screen = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(Utils.isDimen(activity));
        Text text = (Text) screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(text.getText().toString().startsWith("در حال بارگیری اطلاعات"));
        // the progress layer, the pin, the logo and the loading text
        assertEquals(4, screen.getChildCount());
    }

    @Test
    public void newInstallWaitsForLocationThenGoesToPreLogin() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(421, shadowOf(activity).getLastRequestedPermission().requestCode);
        // the system's permission screen, nothing else
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(421, LOCATION, new int[]{0, 0});
        assertEquals(PreLoginActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requiredUpdateBlocksWithDialogOpeningUpdatePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        StandIn.control("version", StandIn.json("min_version", 1000, "latest_version", 1000));
        try {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            StandIn.await(() -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return ShadowDialog.getLatestDialog() != null;
            });
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://www.service.example", intent.getDataString());
            assertTrue(dialog.isShowing());
            assertFalse(activity.isFinishing());
        } finally {
            StandIn.control("version", StandIn.json("min_version", 0, "latest_version", 0));
        }
    }

    @Test
    public void signedUserRefreshesPushTokenAndGoesToMainWithOrder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        StandIn.signIn(RuntimeEnvironment.getApplication(), "09120000101", "سارا");
        Utils.setToken("push-2", RuntimeEnvironment.getApplication());

        Intent start = new Intent().putExtra("TAG_ORDER", "T-7");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, start).setup().get();
        Intent intent = next(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("T-7", intent.getStringExtra("TAG_ORDER"));
        assertEquals("push-2", UserInstance.getUser(activity).getPush_notif_identifier());
    }
}
