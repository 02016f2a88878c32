/*
 * Drives LaunchActivity, from a launcher or notification start, through the debuggable build's
 * server-address dialog to what it opens next: PreLoginActivity, MainActivity, the location error
 * state or a blocking update dialog. setUp starts StandIn and sets the app's address to
 * service.example, and set() replaces it through the dialog with StandIn's port, so requests go to
 * StandIn only after SET. next() advances the main looper clock in 100 ms steps inside
 * StandIn.await until a start is recorded, since splash timers run on the paused looper while
 * network answers come on other threads. Tests that change shared state restore it in finally.
 */
package ir.telritec.badpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.service.SocketService;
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
    /**
     * Granted before building to skip the permission request, and passed back as the permission
     * names in onRequestPermissionsResult.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() {
        StandIn.start();
        // the app's address until the launch dialog's SET changes it
        Attributes.dynamic("service.example");
    }

    /**
     * The debuggable build's address dialog, as a tester fills it: the stand-in's host:port in
     * its field, "Simulate driver" checked or not, then SET.
     */
    static void set(boolean simulate) {
        // Assumes the newest dialog is the address dialog; its field is found by id, and the
        // Simulate driver box is taken as the second child of the field's parent.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = (EditText) dialog.findViewById(12457963);
        address.setText("127.0.0.1:" + StandIn.port());
        ((CheckBox) ((ViewGroup) address.getParent()).getChildAt(1)).setChecked(simulate);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog hands the click to its listener through the main looper
        ShadowLooper.idleMainLooper();
    }

    /** Runs the looper (its clock too) until the activity starts another one. */
    static Intent next(Activity activity) {
        // peek leaves the recorded start in place so the condition can be polled; get then
        // consumes it, so a later next() sees only newer starts.
        StandIn.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherStartShowsLogoAndAddressDialogWhoseSetReachesPreLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // Moves the clock 200 ms so the splash runs its timed steps before its layout is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        RelativeLayout screen = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(Utils.isDimen(activity));
        // The loading text is the last child of the screen's root layout.
        Text text = (Text) screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(text.getText().toString().startsWith("در حال بارگیری اطلاعات"));
        // the progress layer, the pin, the logo and the loading text
        assertEquals(4, screen.getChildCount());
        // nothing is asked of the server before SET
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The field starts with the address set in setUp.
        assertEquals("service.example", ((EditText) ShadowDialog.getLatestDialog().findViewById(12457963)).getText().toString());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());

        set(false);
        // SET starts SocketService.
        assertEquals(SocketService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // With Simulate driver left unchecked, IS_TEST stays false.
        assertFalse(LaunchActivity.IS_TEST);
        assertEquals(PreLoginActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void buildWithoutDebuggableGoesStraightToTheServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Clears the debuggable flag on the application's shared ApplicationInfo; the finally
        // restores it so later tests get the address dialog again.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            // With no dialog to set it, StandIn's address must be in place before the activity is
            // built.
            Attributes.dynamic("127.0.0.1:" + StandIn.port());
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            assertEquals(PreLoginActivity.class.getName(), next(activity).getComponent().getClassName());
            // No dialog was shown at all on this path.
            assertEquals(null, ShadowDialog.getLatestDialog());
        } finally {
            info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    @Test
    public void newInstallWaitsForLocationThenGoesToPreLogin() {
        // No permission granted, as on a new install.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        set(false);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // 421 is the request code LaunchActivity uses for location, checked again when the answer
        // is delivered.
        assertEquals(421, shadowOf(activity).getLastRequestedPermission().requestCode);
        // the system's permission screen, nothing else
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // denied for good, the request answers at once: the error state waits, nothing is asked again
        activity.onRequestPermissionsResult(421, LOCATION, new int[]{-1, -1});
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        assertTrue(AccountScreensTest.text(activity, "دسترسی به موقعیت مکانی داده نشده است") != null);

        // granted in the settings, then retry
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        AccountScreensTest.text(activity, "تلاش مجدد").performClick();
        assertEquals(PreLoginActivity.class.getName(), next(activity).getComponent().getClassName());
        // Starting PreLoginActivity also finishes the splash.
        assertTrue(activity.isFinishing());
    }

    /** A signed user's notification launch: past SET, only the history is asked for. */
    private static LaunchActivity orderLaunch(String phone) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        StandIn.signIn(RuntimeEnvironment.getApplication(), phone, "سارا");
        // The TAG_ORDER extra makes this a notification launch for a signed-in user.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra("TAG_ORDER", "T-8")).setup().get();
        set(false);
        return activity;
    }

    @Test
    public void historyAnsweredAfterTheSplashClosedOpensNothing() throws InterruptedException {
        LaunchActivity activity = orderLaunch("09120000102");
        // the history request goes out, then the user leaves
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Finished after the request went out but before it is answered.
        activity.finish();
        // Real sleeps let the answer arrive on its thread, and each idle runs any callback it
        // posted; together about one second of both clocks.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void historyThatDoesNotParseShowsTheErrorState() throws Exception {
        LaunchActivity activity = orderLaunch("09120000103");
        // Points the app at an address from StandIn.answering, whose answer to the history request
        // is the body "not json".
        Attributes.dynamic(StandIn.answering("not json"));
        StandIn.await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return AccountScreensTest.text(activity, "تلاش مجدد") != null;
        });
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void requiredUpdateBlocksWithDialogOpeningUpdatePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // A min_version of 1000 makes the installed build require an update; the finally sets it
        // back to 0 so later tests are not blocked.
        StandIn.control("version", StandIn.json("min_version", 1000, "latest_version", 1000));
        try {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // Kept so the wait below can tell when a different dialog, the update one, replaces
            // it.
            AlertDialog address = (AlertDialog) ShadowDialog.getLatestDialog();
            set(false);
            StandIn.await(() -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return ShadowDialog.getLatestDialog() != address;
            });
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The button opens the update page while the dialog stays shown and the activity stays
            // open, so the user cannot get past it.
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
        // A new push token saved before launch; the signed user's push id must be updated to it.
        Utils.setToken("push-2", RuntimeEnvironment.getApplication());

        Intent start = new Intent().putExtra("TAG_ORDER", "T-7");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, start).setup().get();
        set(false);
        Intent intent = next(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The notification's order code is passed on to MainActivity.
        assertEquals("T-7", intent.getStringExtra("TAG_ORDER"));
        assertEquals("push-2", UserInstance.getUser(activity).getPush_notif_identifier());
    }
}
