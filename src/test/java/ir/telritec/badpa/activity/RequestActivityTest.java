/*
 * Drives RequestActivity under Robolectric through its ordering flow: service type, origin,
 * destinations, details, receiver mobile and then the wait for a driver. It checks the screen
 * against what the server priced and stored through StandIn. Each test signs in with its own phone
 * number, builds the activity and advances it by clicking the panel's forward button and moving
 * the map camera. The main looper is idled after every click so queued UI work runs before
 * anything is read. Prices are fetched again through the price-enquiry call and compared with the
 * cost line. Driver updates arrive either as a local broadcast in push() or through a
 * SocketService that LaunchActivity starts.
 */
package ir.telritec.badpa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.service.SocketService;
import ir.telritec.badpa.util.ViewUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {
    /**
     * ORIGIN is where the camera sits when the origin step is confirmed, and FIRST and SECOND are
     * the destinations in order, so a two-destination trip is priced as ORIGIN to FIRST plus FIRST
     * to SECOND.
     */
    private static final LatLng ORIGIN = new LatLng(35.70, 51.40), FIRST = new LatLng(35.74, 51.43), SECOND = new LatLng(35.78, 51.47);
    /**
     * Set by show() or by a test directly, and read by every helper; user carries the token that
     * price() sends.
     */
    private RequestActivity activity;
    private UserModel user;

    @Before
    public void setUp() {
        StandIn.start();
    }

    /**
     * Each test passes a different phone, so the orders and users of one test stay apart from
     * another's on the server.
     */
    private void open(String phone) {
        user = StandIn.signIn(RuntimeEnvironment.getApplication(), phone, "سارا");
        show();
    }

    private void show() {
        activity = Robolectric.buildActivity(RequestActivity.class).setup().get();
        // setup() runs the lifecycle through resume, but the panel reaches its first step
        // asynchronously, so this waits for position 5 before draining the looper.
        StandIn.await(() -> activity.initRequest.position == 5);
        ShadowLooper.idleMainLooper();
    }

    private void next() {
        // The first child of leftButton is the forward control; idling afterwards lets the step
        // change finish before callers read position or views.
        activity.initRequest.leftButton.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The first service type, the origin, then the destinations; ends at details once priced.
     */
    private void toDetails(LatLng... destinations) {
        // Tag "0" picks the first entry in the service-type panel.
        activity.initRequest.panel.findViewWithTag("0").performClick();
        next();
        // The origin is read from the camera position when next() confirms, so the camera must
        // move before that click.
        activity.getMap().moveCamera(ORIGIN);
        next();
        for (int i = 0; i < destinations.length; i++) {
            // From the second destination on, the add button opens a new slot before the camera
            // moves there; a single destination never clicks it.
            if (i > 0)
                find("افزودن مقصد").performClick();
            activity.getMap().moveCamera(destinations[i]);
        }
        next();
        // Pricing answers asynchronously, so the cost line is awaited rather than read at once.
        StandIn.await(() -> find("هزینه سفر") != null);
    }

    private void toFinding(String phone) {
        open(phone);
        toDetails(FIRST);
        send(phone);
    }

    private void send(String phone) {
        // The receiver number keeps the sender's last seven digits under 0935, so 09120002001
        // gives 09350002001, as the first test asserts.
        find("موبایل گیرنده").setText("0935" + phone.substring(4));
        next();
        // Position 9 is where the screen sits once the order has been sent.
        StandIn.await(() -> activity.initRequest.position == 9);
    }

    /**
     * A shown text view whose text or hint starts with the given words.
     */
    private TextView find(String start) {
        return find(activity.initRequest.panel, start);
    }

    /**
     * Depth-first search that drops any view not VISIBLE together with its subtree and returns the
     * first match or null. An empty field is matched by its hint, so input fields are found by
     * their prompt until text is typed into them.
     */
    private static TextView find(View view, String start) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().toString().startsWith(start) || text.getText().length() == 0 && text.getHint() != null && text.getHint().toString().startsWith(start))
                return text;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), start);
            if (found != null)
                return found;
        }
        return null;
    }

    private long price(LatLng from, LatLng to) {
        // Prices one leg with the user's token; coordinates are sent as strings.
        JsonObject cost = StandIn.call("POST", "/api/teez/price_enquiry", StandIn.json("sender_lat", "" + from.latitude,
                "sender_lng", "" + from.longitude, "receiver_lat", "" + to.latitude, "receiver_lng", "" + to.longitude), user.getToken());
        // The net figure, price minus discount, is what the cost line is expected to show.
        return cost.get("price").getAsLong() - cost.get("discount").getAsLong();
    }

    private void push(String status) {
        // Mimics a notification broadcast whose extra array starts with the current ride's
        // tracking code and the new status, followed by driver details; the third entry is the
        // name the tracking test reads back.
        Intent intent = new Intent("REST_O_FCM").putExtra("DATA_", new String[]{activity.model.getRide_0().getTracking_code(),
                status, "رضا", "09120009999", "", "35.71", "51.41", "12ب345", "پراید"});
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, hence the idle before
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newOrderIsPricedSentAndWaitsForADriver() {
        open("09120002001");
        toDetails(FIRST);
        // The expected text is built from a fresh enquiry formatted by ViewUtil.getCash, so the
        // check follows the server's pricing and not a fixed figure.
        assertEquals("هزینه سفر: " + ViewUtil.getCash(price(ORIGIN, FIRST)) + " تومان", find("هزینه سفر").getText().toString());
        send("09120002001");

        // The order is read back from the server by the activity's own tracking code, to prove
        // both phone numbers reached it.
        JsonObject order = StandIn.control("order?code=" + activity.model.getTracking_code(), null);
        JsonObject ride = order.getAsJsonObject("ride_0");
        assertEquals("09120002001", ride.get("sender_cellphone").getAsString());
        assertEquals("09350002001", ride.get("receiver_cellphone").getAsString());
        assertEquals("registered", activity.model.getRide_0().getStatus());
        assertNotNull(find("در حال جستجوی اطلس"));
    }

    @Test
    public void twoDestinationsShowTheSumOfTheirLegs() {
        open("09120002002");
        toDetails(FIRST, SECOND);

        // Two destinations are priced as two chained legs and summed.
        String total = ViewUtil.getCash(price(ORIGIN, FIRST) + price(FIRST, SECOND));
        assertEquals("هزینه سفر: " + total + " تومان", find("هزینه سفر").getText().toString());
        assertEquals(2, activity.destination_counter);
        // The first destination stays on ride_0 itself and only the second goes into its rides
        // list, hence a size of one.
        assertEquals(1, activity.model.getRide_0().getRides().size());
    }

    @Test
    public void missingReceiverMobileIsRefused() {
        open("09120002003");
        toDetails(FIRST);
        // Forward is pressed with the receiver field still empty.
        next();

        // The step must stay at 8, with the prompt for the missing mobile shown.
        assertEquals(8, activity.initRequest.position);
        assertNotNull(find("شماره موبایل گیرنده را وارد کنید"));
    }

    @Test
    public void assignedDriverMovesToTracking() {
        toFinding("09120002004");
        push("assigned");

        assertEquals(10, activity.initRequest.position);
        assertEquals("رضا", activity.model.getRide_0().getDriver_name());
        // While tracking, the forward control becomes the cancel control.
        assertEquals("لغو", ((TextView) activity.initRequest.leftButton.getChildAt(0)).getText().toString());
    }

    @Test
    public void simulateDriverCheckedAtLaunchGetsTheOrderADriver() {
        user = StandIn.signIn(RuntimeEnvironment.getApplication(), "09120002009", "سارا");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // LaunchActivity must have run with its test switch set before the order is sent; the
        // finally block clears IS_TEST and removes the service task even if an assertion fails.
        LaunchActivityTest.set(true);
        // the socket that SET starts, which carries the server's pushes
        Intent socket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        SocketService service = Robolectric.buildService(SocketService.class, socket).create().startCommand(0, 1).get();
        try {
            show();
            toDetails(FIRST);
            send("09120002009");
            // No push is sent here, so the assignment can only arrive through the running socket
            // service.
            StandIn.await(() -> activity.initRequest.position == 10);
            assertEquals("راننده آزمایشی", activity.model.getRide_0().getDriver_name());
        } finally {
            LaunchActivity.IS_TEST = false;
            service.onTaskRemoved(null);
        }
    }

    @Test
    public void noDriverOffersARetryFromDetails() {
        toFinding("09120002005");
        push("notfound");
        // The retry offered after a not-found push returns the panel to position 8 and clears the
        // tracking code so the order can be sent again.
        find("تلاش مجدد").performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(8, activity.initRequest.position);
        assertEquals(null, activity.model.getRide_0().getTracking_code());
    }

    @Test
    public void savedAddressMovesTheMapThere() {
        open("09120002007");
        activity.initRequest.panel.findViewWithTag("0").performClick();
        next();
        // This opens AddressActivity for a result.
        find("آدرس های من").performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddressActivity.REQUEST_CODE, started.requestCode);
        // The result intent's action string carries the chosen address as JSON, which the activity
        // takes as the origin once forward is pressed.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent("{\"title\":\"خانه\",\"lat\":35.71,\"lng\":51.39}"));
        next();
        assertEquals(new LatLng(35.71, 51.39).toString(), activity.source.toString());
        assertEquals("35.71", activity.model.getRide_0().getSender_lat());
    }

    @Test
    public void registeredOrderOpensAtTheSearch() {
        user = StandIn.signIn(RuntimeEnvironment.getApplication(), "09120002008", "سارا");
        // The order is created on the server first and its JSON passed as the intent action, so
        // the activity opens at position 9 without going through the form.
        JsonObject order = StandIn.call("POST", "/api/teez/ride_request", StandIn.json("ride_0", StandIn.json("sender_lat", "35.7",
                "sender_lng", "51.4", "receiver_lat", "35.75", "receiver_lng", "51.45", "receiver_cellphone", "09350002008")), user.getToken());
        Intent intent = new Intent(order.toString());
        activity = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();

        assertEquals(9, activity.initRequest.position);
        assertEquals(order.get("tracking_code").getAsString(), activity.model.getTracking_code());
    }

    @Test
    public void backFromOriginReturnsToServiceTypeAndTwoBacksLeave() {
        open("09120002006");
        activity.initRequest.panel.findViewWithTag("0").performClick();
        next();
        assertEquals(6, activity.initRequest.position);

        // Back steps from 6 to 5. At the first step one more back keeps the activity open, and
        // only the next one finishes it.
        activity.onBackPressed();
        assertEquals(5, activity.initRequest.position);
        activity.onBackPressed();
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutASignedUserTheScreenSaysSoAndCloses() {
        // No user is signed in, so the activity shows a toast and finishes during setup; the
        // controller is destroyed afterwards.
        ActivityController<RequestActivity> controller = Robolectric.buildActivity(RequestActivity.class).setup();
        assertEquals("کاربر ثبت نشده است!", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
