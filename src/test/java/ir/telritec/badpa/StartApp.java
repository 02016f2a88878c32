package ir.telritec.badpa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ir.telritec.badpa.activity.LaunchActivity;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start command, not a test (Surefire's default includes skip the name): starts the app as the
 * launcher does, types the running stand-in server's address into the launch dialog and presses
 * SET, follows the screens it opens and prints the last one with its visible texts.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstandin=127.0.0.1:8089
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String address = System.getProperty("standin");
        Assume.assumeNotNull(address);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchActivity.class);
        Activity screen = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // this build is debuggable: the launch dialog asks for the server; typed and SET as a tester would
        AlertDialog set = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog:");
        print(set.getWindow().getDecorView());
        ((EditText) set.findViewById(12457963)).setText(address);
        System.out.println("typed " + address + ", pressed SET");
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int hop = 0; hop < 5; hop++) {
            Intent next = null;
            // the screen's timers run on the paused main looper, its network answers on other threads
            for (int i = 0; i < 60 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null)
                break;
            System.out.println("-> " + next.getComponent().getShortClassName());
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
