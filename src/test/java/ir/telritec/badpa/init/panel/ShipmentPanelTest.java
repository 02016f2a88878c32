/*
 * Exercises the shipment panel that RequestActivity shows for an existing order: the driver card,
 * pushed status texts, switching payment, cancelling, driver tracking on the map, rating with the
 * signature pager, and multi-destination bars. Each test builds its order through order(), which
 * also registers a driver and assigns him, then opens the screen with the order JSON as the intent
 * action. Status changes reach the screen in one of two ways: StandIn.control("status") carried
 * over the SocketService that connect() runs, or a local broadcast from push(). View lookups walk
 * the decor view and keep only shown views. tearDown removes the socket service's task whenever
 * connect() started one.
 */
package ir.telritec.badpa.init.panel;

import static ir.telritec.badpa.StandIn.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ir.telritec.badpa.R;
import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.adaptor.SignatureAdaptor;
import ir.telritec.badpa.instance.DataInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.service.SocketService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShipmentPanelTest {
    private Application app;
    private UserModel user;
    /**
     * Set by order(): code is the server's tracking code and driver the driver's phone, both
     * reused by status(), serverRide(), push() and the map helpers.
     */
    private String code, driver;
    private RequestActivity activity;
    /**
     * Only assigned in connect(), so tearDown checks for null.
     */
    private SocketService service;

    @Before
    public void setUp() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (service != null)
            service.onTaskRemoved(null);
    }

    /**
     * Signs the user up, orders a ride with `extra` more destinations and assigns a driver: the
     * order as the server returns it.
     */
    private JsonObject order(String phone, int extra) {
        user = StandIn.signIn(app, phone, "مریم");
        JsonArray rides = new JsonArray();
        // Extra destination i gets a numbered address, latitude 35.75 + i/100 and receiver
        // 0912000000i, so with extra 1 that is 35.76 and 09120000001.
        for (int i = 1; i <= extra; i++)
            rides.add(json("receiver_geo", point("مقصد شماره " + (i + 1), 35.75 + i / 100.0), "receiver_cellphone", "0912000000" + i));
        // ride_0 carries the origin at 35.70 and the first destination at 35.75 with receiver
        // 09120000000, the number the receiver test signs in with.
        JsonObject ship = StandIn.call("POST", "/api/teez/ride_request", json("ride_0", json("sender_geo", point("میدان آزادی", 35.70),
                "receiver_geo", point("خیابان ولیعصر", 35.75), "receiver_name", "علی", "receiver_cellphone", "09120000000", "rides", rides)), user.getToken());
        code = ship.get("tracking_code").getAsString();
        // The driver's phone mirrors the user's under 0935, so 09301000001 gives 09351000001 and
        // each test has its own driver.
        driver = "0935" + phone.substring(4);
        // The driver must exist, with plate, make, rating and position, before the assign call
        // names him. The assign answer is the order JSON that tests hand to open().
        StandIn.control("driver", json("mobile_no", driver, "name", "رضا", "plate_number", "۱۲ب۳۴۵", "vehicle_make", "پراید",
                "rating", 4.5, "lat", 35.71, "lng", 51.41));
        return StandIn.control("assign", json("tracking_code", code, "driver", driver));
    }

    private static JsonObject point(String address, double lat) {
        // Longitude is latitude plus 15.7, so 35.70 gives 51.40, the origin the distance test
        // measures from.
        return json("address", address, "lat", lat, "lng", lat + 15.7);
    }

    private void status(String status) {
        StandIn.control("status", json("tracking_code", code, "status", status));
    }

    private JsonObject serverRide() {
        // Reads the current server copy of ride_0 by tracking code, to check what the screen's
        // actions changed.
        return StandIn.control("order?code=" + code, null).getAsJsonObject("ride_0");
    }

    /** Opens the request screen with the order in the intent action, as the history does. */
    private void open(JsonObject ship) {
        // The action string carries the whole order JSON, and setClass makes the intent explicit.
        Intent intent = new Intent(ship.toString()).setClass(app, RequestActivity.class);
        activity = Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        // Advances the looper clock by 100 ms so that posts delayed up to that long also run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Runs the socket service the screen started and waits until the driver's realtime moves reach the map. */
    private void connect() {
        Intent started;
        // Started services are queued in order; earlier ones are skipped until the one whose
        // action subscribes to this order's realtime feed.
        do started = shadowOf(app).getNextStartedService();
        while (!started.getAction().contains("user-subscribe-order-realtime"));
        service = Robolectric.buildService(SocketService.class, started).create().startCommand(0, 1).get();
        StandIn.await(() -> {
            // The move is sent again on every poll because the socket may not be subscribed when
            // the first one goes out; the wait ends once a marker sits at those exact coordinates.
            StandIn.control("move", json("driver", driver, "lat", 35.72, "lng", 51.42));
            return driverMarker(35.72, 51.42) != null;
        });
    }

    private Marker driverMarker(double lat, double lng) {
        // Positions are compared by exact double equality, so the coordinates must match what the
        // move sent.
        for (Marker marker : find(MapView.class).get(0).getMap().getMarkers())
            if (marker.getPosition().latitude == lat && marker.getPosition().longitude == lng)
                return marker;
        return null;
    }

    private <T extends View> List<T> find(Class<T> type) {
        List<T> list = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, list);
        return list;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> list) {
        // isShown also needs every ancestor to be visible, so views inside hidden panels are never
        // collected, though the walk still descends into them.
        if (type.isInstance(view) && view.isShown())
            list.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, list);
    }

    private TextView text(String text) {
        // Exact text match; the first view in tree order wins.
        for (TextView view : find(TextView.class))
            if (view.getText().toString().equals(text))
                return view;
        return null;
    }

    private void awaitText(String text) {
        StandIn.await(() -> text(text) != null);
    }

    private AlertDialog dialog() {
        // Idling first lets the click that opens the dialog finish before the latest dialog is
        // fetched and cast.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void assignedOrderShowsDriverAndFollowsPushedStatuses() {
        open(order("09301000001", 0));
        assertNotNull(text("اطلس برای شما پیدا شده است."));
        assertNotNull(text("رضا"));
        assertNotNull(text("نوع خودرو: پراید    شماره پلاک: ۱۲ب۳۴۵"));
        // no photo link: the bundled picture
        ImageView face = (ImageView) ((ViewGroup) text("رضا").getParent()).getChildAt(0);
        assertEquals(R.mipmap.rider_location, shadowOf(face.getDrawable()).getCreatedFromResId());

        connect();
        status("arrived_sender");
        awaitText("اطلس هم اکنون در مبدأ حضور دارد.");
        // the driver's rating came with the push
        assertNotNull(text("★ 4.5"));
        // Each status is pushed and its text awaited before the next, so the screen must follow
        // every transition in this order, ending at cancelled.
        String[][] steps = {
                {"not_found_sender", "اطلس هم اکنون در مبدأ حضور دارد ولی مسافر در محل حضور ندارد!"},
                {"pickedup", "مسافر سوار شد."}, {"arrived_receiver", "اطلس هم اکنون در مقصد حضور دارد."},
                {"not_found_receiver", "اطلس هم اکنون در مقصد حضور دارد ولی مسافر در مقصد حضور ندارد!"},
                {"reviewed", "بسته در حال بازبینی است."}, {"notfound", "اطلس برای این درخواست پیدا نشده است."},
                {"registered", "درخواست شما در سیستم ثبت شده است."}, {"packet_delivered", "اطلس در حال بازگشت به مبدأ میباشد"},
                {"cancelled", "درخواست لغو شده است."}};
        for (String[] step : steps) {
            status(step[0]);
            awaitText(step[1]);
        }
        // a cancelled order offers a new one
        text("ثبت سفارش جدید").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callButtonDialsTheDriver() {
        open(order("09301000002", 0));
        ((View) text("تماس با راننده").getParent()).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:" + driver, call.getDataString());
    }

    @Test
    public void cashOrderWithEnoughCreditSwitchesToCredit() {
        JsonObject ship = order("09301000003", 0);
        // Both the server balance and the locally stored cash are raised, so the credit check
        // passes whichever side it reads.
        StandIn.control("balance", json("cellphone_no", user.getCellphone_no(), "amount", 1000000));
        UserInstance.setCash(1000000, app);
        open(ship);
        ((View) text("پرداخت").getParent()).performClick();
        AlertDialog dialog = dialog();
        assertTrue(message(dialog).contains("به شیوه نقدی"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming changes the payment method on the server asynchronously.
        StandIn.await(() -> serverRide().get("payment_method").getAsString().equals("credit"));
        long price = serverRide().get("price").getAsLong();
        // %,d groups thousands, matching the credit notice's number format.
        awaitText(String.format("%,d", price) + " تومان از اعتبار شما کسر خواهد شد.");
    }

    @Test
    public void cashOrderWithoutEnoughCreditOpensChargeForTheShortfall() {
        JsonObject ship = order("09301000004", 0);
        // Only the local cash is lowered, to 1000.
        UserInstance.setCash(1000, app);
        open(ship);
        ((View) text("پرداخت").getParent()).performClick();
        AlertDialog dialog = dialog();
        assertTrue(message(dialog).contains("شما اعتبار کافی برای پرداخت ندارید"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent charge = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals(code, charge.getAction());
        // The charge screen is asked for the shortfall, the price minus 1000; a price of 12000
        // would give 11000.
        assertEquals(serverRide().get("price").getAsDouble() - 1000, charge.getDoubleExtra(ChargeActivity.DEFAULT, 0), 0.1);
        // Nothing was paid, so the method stays cash.
        assertEquals("cash", serverRide().get("payment_method").getAsString());
    }

    @Test
    public void cancelWhileAssignedCancelsTheOrderAndReboots() {
        open(order("09301000005", 0));
        activity.initRequest.leftButton.getChildAt(0).performClick();
        AlertDialog dialog = dialog();
        assertEquals("آیا مطمئن هستید؟", message(dialog));
        // Confirming cancels on the server and finishes the activity, both asynchronously, hence
        // the wait on isFinishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(activity::isFinishing);
        assertEquals("cancelled", serverRide().get("status").getAsString());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelAfterPickupIsRefused() {
        order("09301000006", 0);
        status("pickedup");
        // The order is reopened from the server's copy so the screen sees the pickedup status.
        open(StandIn.control("order?code=" + code, null));
        activity.initRequest.leftButton.getChildAt(0).performClick();
        AlertDialog dialog = dialog();
        assertEquals("در این مرحله نمیتوانید سفارش خود را لغو کنید.", message(dialog));
        // After pickup the dialog hides its confirm button, and the server status stays unchanged.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("pickedup", serverRide().get("status").getAsString());
    }

    @Test
    public void driverMovesOnTheMapAndTheTitleShowsTheTimeToTheOrigin() throws Exception {
        open(order("09301000007", 0));
        connect();
        // 35.72,51.42 to the origin 35.70,51.40: 2.87 km straight, 3.7 km by the stand-in's road factor
        StandIn.await(() -> activity.initRequest.title.getText().toString().equals("7 دقیقه (3.7 کیلومتر)"));
        StandIn.control("move", json("driver", driver, "lat", 35.69, "lng", 51.39));
        StandIn.await(() -> driverMarker(35.69, 51.39) != null);
        // the same marker moved
        assertEquals(null, driverMarker(35.72, 51.42));

        // a distance answer that does not parse is asked for again later, not at once in a loop
        Attributes.dynamic(StandIn.answering("not json"));
        StandIn.control("move", json("driver", driver, "lat", 35.68, "lng", 51.38));
        StandIn.await(() -> StandIn.answered.get() > 0);
        // Sleeping lets background requests run in real time while idling runs main-looper work.
        int asked = 0;
        for (int i = 0; i < 20; i++) {
            // The count is sampled at round ten and compared at the end, so any new distance
            // request during the last ten rounds, about 500 ms, fails the test.
            if (i == 10)
                asked = StandIn.answered.get();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(asked, StandIn.answered.get());
    }

    private void push(String status) {
        // This broadcast carries only five fields: code, status, a name, the driver phone and an
        // empty string.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("REST_O_FCM").putExtra("DATA_", new String[]{code, status, "رضا", driver, ""}));
        idle();
    }

    @Test
    public void ratingOpenedOnDeliveryStaysOpenThroughLaterUpdates() {
        open(order("09301000010", 0));
        push("packet_delivered");
        assertNotNull(text("به این اطلس امتیاز دهید"));
        // The rating panel opened by packet_delivered must still be present after the later
        // delivered push.
        push("delivered");
        assertNotNull(text("به این اطلس امتیاز دهید"));
    }

    @Test
    public void receiverSeesAnOrderThatNamesNoPayer() {
        JsonObject ship = order("09301000011", 0);
        // the receiver's history, as the main screen keeps it
        UserModel receiver = StandIn.signIn(app, "09120000000", "علی");
        // The receiver's history goes into DataInstance, and who_pays is removed, so the panel
        // must still render the driver for an order that names no payer.
        DataInstance.getInstance().setHistory(new Gson().fromJson(StandIn.call("POST", "/api/teez/user_history", json(), receiver.getToken()), HistoryModel.class));
        ship.getAsJsonObject("ride_0").remove("who_pays");
        open(ship);
        assertNotNull(text("رضا"));
    }

    @Test
    public void multiDestinationOrderShowsBarsAndFetchesTheNextLeg() {
        open(order("09301000008", 1));
        // shipmentUpdateInterface holds the panel. With one extra destination there are three
        // bars: the origin and two destinations.
        ShipmentPanel panel = (ShipmentPanel) activity.shipmentUpdateInterface;
        assertEquals(3, panel.listOfBars.size());
        assertEquals("[میدان آزادی, مبدأ]", barTexts(panel, 0));
        assertEquals("[خیابان ولیعصر, در حال انجام]", barTexts(panel, 1));
        assertEquals("[مقصد شماره 2, برنامه ریزی شده]", barTexts(panel, 2));

        connect();
        status("delivered");
        // Delivering the first destination marks its bar delivered and moves the in-progress state
        // on to the next bar.
        StandIn.await(() -> barTexts(panel, 1).equals("[خیابان ولیعصر, تحویل شده]"));
        assertEquals("[مقصد شماره 2, در حال انجام]", barTexts(panel, 2));
        assertNotNull(text("اطلس هم اکنون در مقصد2 حضور دارد."));
    }

    @Test
    public void multiDestinationLegWithoutStatusShowsNoStatus() {
        JsonObject ship = order("09301000012", 1);
        // With the status removed, the bar's status text stays empty.
        ship.getAsJsonObject("ride_0").remove("status");
        open(ship);
        assertEquals("[خیابان ولیعصر, ]", barTexts((ShipmentPanel) activity.shipmentUpdateInterface, 1));
    }

    private String barTexts(ShipmentPanel panel, int index) {
        ViewGroup bar = panel.listOfBars.get(index);
        // TEXT_ID holds the address and the bar's third child holds the status.
        return "[" + ((TextView) bar.findViewById(ShipmentPanel.TEXT_ID)).getText() + ", " + ((TextView) bar.getChildAt(2)).getText() + "]";
    }

    @Test
    public void deliveredOrderIsRatedOnceAndShowsTheSignature() {
        order("09301000009", 0);
        status("delivered");
        open(StandIn.control("order?code=" + code, null));
        assertNotNull(text("مسافر به مقصد  رسید."));
        assertNotNull(text("به این اطلس امتیاز دهید"));

        // the fourth star, then the rating bar's button sends it
        ViewGroup stars = (ViewGroup) text("به این اطلس امتیاز دهید").getParent();
        // The second child of the star row holds one group per star, so index 3 is the fourth
        // star.
        ViewGroup gate = (ViewGroup) stars.getChildAt(1);
        ((ViewGroup) gate.getChildAt(3)).getChildAt(0).performClick();
        text("ثبت امتیاز").performClick();
        // The rating goes to the server asynchronously, so the wait lasts until it shows 4.
        StandIn.await(() -> serverRide().get("rating").getAsInt() == 4);
        idle();
        assertEquals("امتیاز شما با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());

        // reopened, the stars are locked and closing sends nothing more
        text("امتیاز به سفر").performClick();
        idle();
        gate = (ViewGroup) ((ViewGroup) text("به این اطلس امتیاز دهید").getParent()).getChildAt(1);
        ((ViewGroup) gate.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("به این سفر امتیاز داده اید", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        text("بستن منو").performClick();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(4, serverRide().get("rating").getAsInt());

        // the signature pager: one page per tracking code, the receiver's name and the picture
        text("امتیاز به سفر").performClick();
        idle();
        ViewPager pager = find(ViewPager.class).get(0);
        // The order has one tracking code, hence one page.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(pager.getAdapter() instanceof SignatureAdaptor);
        awaitText("تحویل گیرنده: علی");
        ImageView picture = (ImageView) ((ViewGroup) text("تحویل گیرنده: علی").getParent()).getChildAt(0);
        // Picasso hands its results on after a delay on the looper clock, which only idle() moves
        StandIn.await(() -> {
            idle();
            return picture.getDrawable() != null;
        });

        text("ثبت سفارش جدید").performClick();
        assertTrue(activity.isFinishing());
        // Starting a new order finishes the activity with a result intent whose action is
        // RESULT_REDIRECT.
        assertEquals(RequestActivity.RESULT_REDIRECT, shadowOf(activity).getResultIntent().getAction());
    }
}
