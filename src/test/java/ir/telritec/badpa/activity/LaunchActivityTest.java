package ir.telritec.badpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.view.Text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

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
}
