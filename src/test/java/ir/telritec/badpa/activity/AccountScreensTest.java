/*
 * Exercises the signed-in account screens (profile, balance, support, refer and charge) under
 * Robolectric, with StandIn answering their requests. The static helpers here open a screen with
 * the drawer's intent flags, flatten a view tree, and find a visible text or the nth edit field;
 * AddressScreensTest and LaunchActivityTest reuse them. Each test signs in its own phone number
 * first, seeds StandIn through control where a server value matters, and waits with StandIn.await
 * for text that arrives from the network. Outcomes are read from started intents, toasts, local
 * broadcasts and UserInstance.
 */
package ir.telritec.badpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.rest.Rest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before each test, so StandIn is started before any screen below is built and asks
        // it for data.
        StandIn.start();
    }

    /** Starts the screen as the drawer does. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setClass overrides any component already in the given intent, and setFlags replaces
        // every flag the caller set rather than adding to them. setup() then takes the activity
        // through create, start and resume, so its views exist when the test reads them.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)
                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)).setup().get();
    }

    /**
     * Lists the tree depth first: the view itself, then each child's whole subtree in child order.
     * Hidden views are included, so callers that care about visibility filter later.
     */
    static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(views(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The visible text view whose text contains part, or null. */
    static TextView text(Activity activity, String part) {
        // Returns the first match in tree order. isShown also drops views under a hidden parent,
        // and the match is a substring, so "25,000 تومان" is found inside a longer label.
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part))
                return (TextView) view;
        return null;
    }

    static EditText edit(Activity activity, int index) {
        // Counts every EditText, shown or not, in tree order; an index past the count throws
        // IndexOutOfBoundsException.
        List<EditText> edits = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView()))
            if (view instanceof EditText)
                edits.add((EditText) view);
        return edits.get(index);
    }

    @Test
    public void profileRefusesEmptyNameThenSavesAndBroadcasts() {
        StandIn.signIn(app, "09120000601", "Ali");
        // A one-element array, because the anonymous receiver can only write into an effectively
        // final local.
        String[] broadcast = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = intent.getStringExtra("UPDATE_NAME");
            }
        }, new IntentFilter("UPDATE_NAME"));
        ProfileActivity activity = open(ProfileActivity.class, new Intent());
        assertNotNull(text(activity, "09120000601"));
        assertEquals("Ali", edit(activity, 0).getText().toString());

        // An empty name must be refused on the form: the field gets an error, and the absence of
        // the loading text shows no request was started.
        edit(activity, 0).setText("");
        text(activity, "ذخیره").performClick();
        assertNotNull(edit(activity, 0).getError());
        assertNull(text(activity, "در حال دریافت"));

        edit(activity, 0).setText("Reza");
        edit(activity, 1).setText("reza@mail.example");
        text(activity, "ذخیره").performClick();
        // Saving finishes the screen once StandIn answers. The idle afterwards is needed because
        // LocalBroadcastManager delivers through the main looper, so the receiver has not run
        // before it.
        StandIn.await(activity::isFinishing);
        ShadowLooper.idleMainLooper();
        assertEquals("Reza", UserInstance.getUser(app).getName());
        assertEquals("reza@mail.example", UserInstance.getUser(app).getEmail());
        assertEquals("Reza", broadcast[0]);
    }

    @Test
    public void moneyShowsTheStandInBalance() {
        StandIn.signIn(app, "09120000602", "Sara");
        // Seeds the balance for this phone; the screen must show 25000 with thousands grouping as
        // "25,000 تومان".
        StandIn.control("balance", StandIn.json("cellphone_no", "09120000602", "amount", 25000));
        MoneyActivity activity = open(MoneyActivity.class, new Intent());
        StandIn.await(() -> text(activity, "25,000 تومان") != null);
    }

    @Test
    public void supportShowsPhoneAndDialsIt() {
        StandIn.signIn(app, "09120000603", "Nima");
        // Cleared first, so the assertion after the wait shows the screen fetched and stored the
        // number during this test.
        BackUpActivity.CALL_CENTER_PHONE = null;
        BackUpActivity activity = open(BackUpActivity.class, new Intent());
        StandIn.await(() -> text(activity, "02188776655") != null);
        assertEquals("02188776655", BackUpActivity.CALL_CENTER_PHONE);

        text(activity, "تماس با پشتیبانی").performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // Either dial or direct call is accepted, as long as the number is in the tel: data.
        assertTrue(call.getAction().equals(Intent.ACTION_DIAL) || call.getAction().equals(Intent.ACTION_CALL));
        assertEquals("tel:02188776655", call.getDataString());
    }

    @Test
    public void referButtonsSendTextEndingWithMobile() {
        StandIn.signIn(app, "09120000604", "Mina");
        ReferActivity activity = open(ReferActivity.class, new Intent());

        // a tablet without a messaging app: nothing starts
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric will not record a start for an intent no activity
        // resolves, so the null below shows the click started nothing.
        text(activity, "ارسال پیامک").performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        ResolveInfo messages = new ResolveInfo();
        messages.activityInfo = new ActivityInfo();
        messages.activityInfo.packageName = "app.messages";
        messages.activityInfo.name = "app.messages.Compose";
        // Gives sms: view intents a resolving activity; the same click now starts a message whose
        // body ends with the signed-in number.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")), messages);
        text(activity, "ارسال پیامک").performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("09120000604"));

        text(activity, "اشتراک گذاری").performClick();
        // Sharing goes through a chooser, so the send intent sits inside the started one's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("09120000604"));
    }

    @Test
    public void chargePreselectsDefaultOpensTopUpAndFollowsBalancePush() {
        StandIn.signIn(app, "09120000605", "Omid");
        StandIn.control("balance", StandIn.json("cellphone_no", "09120000605", "amount", 25000));
        // The DEFAULT extra of 20000 preselects that amount; paying must then put p=20000 in the
        // page's address.
        ChargeActivity activity = open(ChargeActivity.class, new Intent().putExtra(ChargeActivity.DEFAULT, 20000d));
        StandIn.await(() -> text(activity, "اعتبار فعلی: 25,000 تومان") != null);

        text(activity, "پرداخت").performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().contains("p=20000"));
        // the app's API token, the one its requests carry
        assertEquals(Rest.API_TOKEN, page.getData().getQueryParameter("a"));

        // A REST_B_FCM broadcast with DATA_ "30000" must replace the shown credit; the idle
        // delivers it before the check.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("REST_B_FCM").putExtra("DATA_", "30000"));
        ShadowLooper.idleMainLooper();
        assertNotNull(text(activity, "اعتبار فعلی: 30,000 تومان"));
    }

    @Test
    public void chargeWithoutChoiceOnlyToasts() {
        StandIn.signIn(app, "09120000606", "Leila");
        ChargeActivity activity = open(ChargeActivity.class, new Intent());
        text(activity, "پرداخت").performClick();
        // With no amount chosen, paying only toasts and starts no page.
        assertEquals("مبلغی انتخاب نشده است", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Choosing a listed amount is enough: the next payment carries p=50000.
        text(activity, "50,000 تومان").performClick();
        text(activity, "پرداخت").performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("p=50000"));
    }
}
