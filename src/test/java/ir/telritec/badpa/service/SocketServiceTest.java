/*
 * Tests SocketService under Robolectric: it is started with a ShipmentModel JSON as the intent
 * action, subscribes by that model's mode, and relays locations and notifications as local
 * broadcasts. One receiver registered for three location actions and two notification actions
 * collects every intent into got. Assertions count those intents per action, and count the
 * service's log lines through ShadowLog. Waits poll through StandIn.await, and reconnect timing is
 * driven by advancing the main Looper's clock. StandIn.control moves drivers, assigns orders and
 * sets balances, giving the service messages to relay.
 */
package ir.telritec.badpa.service;

import static ir.telritec.badpa.StandIn.json;
import static ir.telritec.badpa.service.SocketService.INTENT_LOCATION_NORMAL;
import static ir.telritec.badpa.service.SocketService.INTENT_LOCATION_PROXIMITY;
import static ir.telritec.badpa.service.SocketService.INTENT_LOCATION_TRACKING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.instance.RateInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.rest.Attributes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    /**
     * Carries no order code and no driver; connect() treats its first answer as proof that the
     * socket is open.
     */
    private static final String PROXIMITY = subscription(SocketService.SUBSCRIPTION_PROXIMITY, true, null, null);
    private Context context;
    private SocketService service;
    /**
     * Every broadcast received, in arrival order; got(action) filters it.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() {
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The two notification actions are registered next to the location actions; the
        // notification test expects them carrying a DATA_ extra.
        for (String action : new String[]{INTENT_LOCATION_NORMAL, INTENT_LOCATION_TRACKING, INTENT_LOCATION_PROXIMITY, "REST_O_FCM", "REST_B_FCM"})
            filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Tests that end the service themselves set service to null, which skips this call.
        if (service != null)
            service.onTaskRemoved(null);
    }

    /** A start intent's action: the ShipmentModel JSON that RequestActivity and MainActivity send. */
    private static String subscription(String mode, boolean on, String code, String driver) {
        ShipmentModel model = new ShipmentModel();
        model.setTracking_code(code);
        model.setSubscription_mode(mode);
        model.setSubscription_value(on);
        model.setLat(35.70);
        model.setLng(51.40);
        model.setRide_0(new DetailModel());
        model.getRide_0().setDriver_cellphone(driver);
        return new Gson().toJson(model);
    }

    private Intent intent(String action) {
        return new Intent(context, SocketService.class).setAction(action);
    }

    private void start(String action) {
        // Builds, creates and delivers the first start command with startId 1; send() then
        // delivers further commands to the same instance with startId 2.
        service = Robolectric.buildService(SocketService.class, intent(action)).create().startCommand(0, 1).get();
    }

    private void send(String action) {
        service.onStartCommand(intent(action), 0, 2);
    }

    private List<Intent> got(String action) {
        return got.stream().filter(i -> i.getAction().equals(action)).collect(Collectors.toList());
    }

    private void awaitGot(String action, int count) {
        StandIn.await(() -> got(action).size() >= count);
    }

    private static List<String> logs(String tag, String start) {
        // Tests count these prefixed messages to see how often the service connected or
        // subscribed.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(start)).collect(Collectors.toList());
    }

    /** A signed user whose socket is open: the proximity subscription is answered at once. */
    private void connect(String phone) {
        StandIn.signIn(context, phone, "کاربر");
        start(PROXIMITY);
        awaitGot(INTENT_LOCATION_PROXIMITY, 1);
    }

    @Test
    public void retriesEvery5SecondsUntilTheServerAnswers() throws Exception {
        StandIn.signIn(context, "09122000001", "آرش");
        int closed;
        // Binds a free port and closes it at once, so the address given to Attributes.dynamic
        // refuses the first connection and onConnectError is logged.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Attributes.dynamic("127.0.0.1:" + closed);
        start(PROXIMITY);
        StandIn.await(() -> !logs(SocketService.TAG, "onConnectError").isEmpty());

        // After StandIn starts again, 4 seconds of Looper time bring no new connect() log while a
        // fifth brings one. The retry therefore fires after 5 seconds, and it goes to SOCKET_URL
        // rather than the dynamic address.
        StandIn.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, logs("TEST_URL", "connect()").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(logs("TEST_URL", "connect()").get(1).endsWith(Attributes.SOCKET_URL));
        // the retry reconnects without the first intent; a start command once the socket is up subscribes
        StandIn.await(() -> {
            send(PROXIMITY);
            return !logs(SocketService.TAG, "subScribe()").isEmpty();
        });
        awaitGot(INTENT_LOCATION_PROXIMITY, 1);
    }

    @Test
    public void afterTheServerDropsTheSocketAnOrderAskedAgainIsSubscribedOnTheNewOne() {
        String normal = subscription(SocketService.SUBSCRIPTION_NORMAL, true, "BP000005", "09190000005");
        connect("09122000005");
        send(normal);
        String subscribe = "subScribe() returned: {\"type\":\"user-subscribe-order\"";
        // Exactly one user-subscribe-order message goes out on the first connection.
        StandIn.await(() -> logs(SocketService.TAG, subscribe).size() == 1);

        // After the socket drops, each round advances 5 seconds so the reconnect timer can fire,
        // then resends the same normal subscription. The round ends when a second
        // user-subscribe-order log shows the order was subscribed again on the new socket.
        StandIn.restart();
        StandIn.await(() -> !logs(SocketService.TAG, "onDisconnected").isEmpty());
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            send(normal);
            return logs(SocketService.TAG, subscribe).size() == 2;
        });
    }

    @Test
    public void stoppedServiceClosesItsSocketAndRetriesNoMore() {
        connect("09122000006");
        // Called directly; service is nulled so tearDown does not call onTaskRemoved on a
        // destroyed service. The 11 seconds of Looper time span two 5-second retry periods, yet
        // only one connect() log may exist.
        service.onDestroy();
        service = null;
        StandIn.await(() -> !logs(SocketService.TAG, "onDisconnected").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, logs("TEST_URL", "connect()").size());
    }

    @Test
    public void requestsStartedWhileConnectingAreAllSentOnceConnected() {
        StandIn.signIn(context, "09122000004", "نیما");
        // Three start commands arrive before the socket is up: tracking, proximity and normal.
        // Three subScribe() logs once connected show none of them was lost.
        start(subscription(SocketService.SUBSCRIPTION_TRACKING, true, "BP000004", "09190000004"));
        send(PROXIMITY);
        send(subscription(SocketService.SUBSCRIPTION_NORMAL, true, "BP000004", "09190000004"));
        awaitGot(INTENT_LOCATION_PROXIMITY, 1);
        StandIn.await(() -> logs(SocketService.TAG, "subScribe()").size() == 3);
    }

    @Test
    public void startIntentsSubscribeOncePerOrderAndLocationsAreBroadcast() {
        String driver = "09190000002";
        // Places the driver at 35.71,51.41 so proximity answers include this driver.
        StandIn.control("driver", json("mobile_no", driver, "lat", 35.71, "lng", 51.41));
        connect("09122000002");
        String normal = subscription(SocketService.SUBSCRIPTION_NORMAL, true, "BP000002", driver);
        send(normal);
        // Sending the normal subscription twice, plus tracking for the same order, yields a single
        // user-subscribe-order message for BP000002.
        send(normal);
        send(subscription(SocketService.SUBSCRIPTION_TRACKING, true, "BP000002", driver));
        send(PROXIMITY);
        // Two proximity answers: the one connect() waited for, and the one for this send.
        awaitGot(INTENT_LOCATION_PROXIMITY, 2);
        assertEquals(1, logs(SocketService.TAG, "subScribe() returned: {\"type\":\"user-subscribe-order\"").size());

        // One move produces one normal broadcast of type driver-location, one tracking broadcast
        // with lat 35.72, and a third proximity answer naming the driver.
        StandIn.control("move", json("driver", driver, "lat", 35.72, "lng", 51.42));
        awaitGot(INTENT_LOCATION_PROXIMITY, 3);
        assertTrue(got(INTENT_LOCATION_NORMAL).get(0).getStringExtra(INTENT_LOCATION_NORMAL).contains("\"type\":\"driver-location\""));
        assertTrue(got(INTENT_LOCATION_TRACKING).get(0).getStringExtra(INTENT_LOCATION_TRACKING).contains("\"lat\":35.72"));
        assertTrue(got(INTENT_LOCATION_PROXIMITY).get(2).getStringExtra(INTENT_LOCATION_PROXIMITY).contains(driver));

        // After normal is turned off, the next move raises tracking broadcasts to 2 while normal
        // stays at 1.
        send(subscription(SocketService.SUBSCRIPTION_NORMAL, false, "BP000002", driver));
        send(PROXIMITY);
        awaitGot(INTENT_LOCATION_PROXIMITY, 4);
        StandIn.control("move", json("driver", driver, "lat", 35.73, "lng", 51.43));
        awaitGot(INTENT_LOCATION_PROXIMITY, 5);
        assertEquals(2, got(INTENT_LOCATION_TRACKING).size());
        assertEquals(1, got(INTENT_LOCATION_NORMAL).size());
    }

    @Test
    public void notificationsAreBroadcastShownAndAcknowledged() {
        String driver = "09190000003", phone = "09122000003";
        StandIn.control("driver", json("mobile_no", driver, "name", "حسن", "photo_link", "http://photo.example/h.png",
                "plate_number", "12ب345", "vehicle_make", "هوندا", "rating", 4.5, "lat", 35.71, "lng", 51.41));
        connect(phone);
        // Places the order directly through StandIn.call with the stored user's token, only to
        // obtain a tracking code.
        String code = StandIn.call("POST", "/api/teez/ride_request", json("ride_0", json("sender_lat", "35.70", "sender_lng", "51.40",
                "receiver_lat", "35.79", "receiver_lng", "51.40", "receiver_cellphone", "09350000000")),
                UserInstance.getUser(context).getToken()).get("tracking_code").getAsString();

        // Assigning the driver makes the service broadcast REST_O_FCM with a string array: code,
        // status, driver name, phone, photo link, lat, lng, plate and make. It also stores the
        // driver's 4.5 rating under the code through RateInstance.
        StandIn.control("assign", json("tracking_code", code, "driver", driver));
        awaitGot("REST_O_FCM", 1);
        assertArrayEquals(new String[]{code, "assigned", "حسن", driver, "http://photo.example/h.png", "35.71", "51.41", "12ب345", "هوندا"},
                got("REST_O_FCM").get(0).getStringArrayExtra("DATA_"));
        assertEquals(4.5f, RateInstance.getRating(code, context), 0);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("راننده برای سفارش شما پیدا شد.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens LaunchActivity with the order code as TAG_ORDER.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(code, open.getStringExtra("TAG_ORDER"));

        String message = logs(SocketService.TAG, "onTextMessage: ").stream().filter(m -> m.contains("order_status_change")).findFirst().get();
        // substring(15) drops the 15-character "onTextMessage: " prefix to leave the JSON. Its
        // n_id must then appear in StandIn's acks, which shows the service acknowledged the
        // message.
        String nId = JsonParser.parseString(message.substring(15)).getAsJsonObject().get("n_id").getAsString();
        StandIn.await(() -> StandIn.control("acks", null).toString().contains(nId));

        // Setting the balance to 12000 is relayed as REST_B_FCM with the amount as a DATA_ string.
        StandIn.control("balance", json("cellphone_no", phone, "amount", 12000));
        awaitGot("REST_B_FCM", 1);
        assertEquals("12000", got("REST_B_FCM").get(0).getStringExtra("DATA_"));
    }
}
