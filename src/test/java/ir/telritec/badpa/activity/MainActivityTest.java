/*
 * Tests MainActivity's order history: the sent and received pages of its ViewPager, refresh,
 * opening orders in RequestActivity, driver location pushes, the drawer's credit and entries, and
 * the upgrade snackbar. Orders are placed directly through StandIn.call on the ride_request
 * endpoint with the sender's token, so the screen finds them when it loads. The main looper's
 * clock moves only when told, so the local await wraps StandIn.await with a 100 ms idleFor on
 * every poll. Views are found by walking the tree: texts joins every TextView's text, page selects
 * a pager item and returns the child scrolled into view, and item finds the list row containing a
 * tracking code.
 */
package ir.telritec.badpa.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.service.SocketService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    /**
     * Signs in other users, then the main user last (the one the app holds).
     */
    private static UserModel user(String phone) {
        // The name is "کاربر " plus the phone, so a test can look for it in the drawer.
        return StandIn.signIn(RuntimeEnvironment.getApplication(), phone, "کاربر " + phone);
    }

    private static String order(UserModel from, String to, String address) {
        // Only the tracking code StandIn gave the new order.
        return request(from, to, address).get("tracking_code").getAsString();
    }

    /**
     * The stand-in's answer to the order, with further destinations if given.
     */
    private static JsonObject request(UserModel from, String to, String address, JsonObject... more) {
        // StandIn.json takes alternating keys and values. Every order uses the same sender and
        // receiver points, and the receiver address is the sender's with "مقصد " in front; further
        // legs go under "rides".
        JsonObject ride = StandIn.json("sender_lat", "35.70", "sender_lng", "51.40", "receiver_lat", "35.75",
                "receiver_lng", "51.45", "receiver_cellphone", to, "who_pays", "sender", "payment_method", "cash",
                "service_type", "پیک موتوری", "sender_geo", StandIn.json("address", address),
                "receiver_geo", StandIn.json("address", "مقصد " + address), "rides", more);
        // Posted as the sender, with the sender's token, so the order belongs to that user.
        return StandIn.call("POST", "/api/teez/ride_request", StandIn.json("sender_name", from.getName(),
                "sender_cellphone", from.getCellphone_no(), "ride_0", ride), from.getToken());
    }

    /**
     * Started as LaunchActivity starts it, with a notification's order code or without.
     */
    private static ActivityController<MainActivity> launched(String order) {
        // The "LaunchActivity" extra marks a start coming from the splash.
        Intent intent = new Intent().putExtra("TAG_ORDER", order).putExtra("LaunchActivity", "LaunchActivity");
        // The controller is returned so a test can send newIntent later.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Network answers plus the delayed list swap (the main clock only moves when told).
     */
    private static void await(Callable<Boolean> condition) {
        StandIn.await(() -> {
            // Each poll moves the clock 100 ms, which lets delayed posts such as the list swap
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first load is over once the refresh layout stops refreshing.
        await(() -> !activity.initMain.refreshLayout.isRefreshing());
        return activity;
    }

    private static String texts(View view) {
        // A TextView's own text plus a newline. Visibility is not checked, so texts of hidden
        // views count too.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static View find(View view, String text) {
        // Exact text match; the first found in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The root itself is checked first, then children depth first.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Swipes to the page and reads what it shows.
     */
    private static View page(MainActivity activity, int position) {
        ViewPager pager = find(activity.initMain.layout, ViewPager.class);
        // Jumps without animation; the idle lets the pager lay the page out. The shown page is the
        // child whose left edge equals the pager's scroll, and the method throws if none does.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        throw new AssertionError("no page " + position);
    }

    private static View item(MainActivity activity, int position, String code) {
        // Each page's first child is the order list; rows are matched by any text containing the
        // code.
        ViewGroup list = (ViewGroup) ((ViewGroup) page(activity, position)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(code))
                return list.getChildAt(i);
        throw new AssertionError(code + " not listed");
    }

    @Test
    public void pagesListSentAndReceivedOrdersAndRefreshShowsANewOne() {
        UserModel other = user("09125000001");
        UserModel me = user("09125000002");
        String sent = order(me, other.getCellphone_no(), "خیابان آزادی");
        String received = order(other, me.getCellphone_no(), "میدان ونک");
        MainActivity activity = start();

        ViewPager pager = find(activity.initMain.layout, ViewPager.class);
        // the sent page is the start page, on the right
        assertEquals(1, pager.getCurrentItem());
        assertEquals("ارسالی", pager.getAdapter().getPageTitle(1));
        assertEquals("دریافتی", pager.getAdapter().getPageTitle(0));
        String sentPage = texts(page(activity, 1));
        // The page text is the failure message, so a failed check shows what was listed.
        assertTrue(sentPage, sentPage.contains(sent) && sentPage.contains("ثبت شده") && sentPage.contains("خیابان آزادی")
                && sentPage.contains("مقصد خیابان آزادی") && sentPage.contains(" تومان") && !sentPage.contains(received));
        String receivedPage = texts(page(activity, 0));
        assertTrue(receivedPage, receivedPage.contains(received) && receivedPage.contains("میدان ونک") && !receivedPage.contains(sent));

        String another = order(other, me.getCellphone_no(), "خیابان ولیعصر");
        // A refresh must pick up an order placed after the first load.
        activity.onRefresh();
        await(() -> texts(page(activity, 0)).contains(another));

        // an order of two destinations costs both legs
        JsonObject two = request(me, other.getCellphone_no(), "میدان انقلاب", StandIn.json("receiver_lat", "35.80",
                "receiver_lng", "51.50", "receiver_cellphone", "09125000003"));
        // The second leg comes back inside the first ride's "rides" array.
        JsonObject second = two.getAsJsonObject("ride_0").getAsJsonArray("rides").get(0).getAsJsonObject();
        long total = 0;
        // The row shows price minus discount summed over both legs; for instance legs of 10000-0
        // and 8000-1000 give 17000, shown as "17,000 تومان".
        for (JsonObject leg : new JsonObject[]{two.getAsJsonObject("ride_0"), second})
            total += leg.get("price").getAsLong() - leg.get("discount").getAsLong();
        activity.onRefresh();
        String price = String.format("%,d تومان", total);
        await(() -> texts(page(activity, 1)).contains(price));
        assertTrue(texts(item(activity, 1, two.get("tracking_code").getAsString())).contains(price));
    }

    @Test
    public void newOrderBarShowsOnceLoadedAndOpensAnEmptyRequest() {
        user("09125000005");
        MainActivity activity = start();
        TextView label = (TextView) find(activity.initMain.layout, "سفارش جدید");
        assertTrue(label.isShown());

        // The bar is the label's grandparent, and its last child is the button that opens a
        // request.
        ViewGroup bar = (ViewGroup) label.getParent().getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RequestActivity.class.getName(), intent.getComponent().getClassName());
        // A null action means a request with no order in it.
        assertEquals(null, intent.getAction());
    }

    @Test
    public void launchWithANotificationsOrderOpensThatOrder() {
        UserModel me = user("09125000006");
        order(me, "09125000007", "خیابان فاطمی");
        String code = order(me, "09125000008", "خیابان کارگر");
        // Opening the notification's order happens after the history loads, so the test waits for
        // the start.
        MainActivity activity = launched(code).get();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        ShipmentModel opened = new Gson().fromJson(shadowOf(activity).getNextStartedActivityForResult().intent.getAction(), ShipmentModel.class);
        assertEquals(code, opened.getTracking_code());
        // The code is cleared once its order has been opened.
        assertEquals(null, activity.order_code);
    }

    @Test
    public void newOrderFromTheRequestOpenedAtLaunchOpensAFreshOne() {
        user("09125000009");
        MainActivity activity = launched(null).get();
        // Started with no order code, MainActivity opens a request right away, so the start is
        // already recorded without waiting.
        Intent first = shadowOf(activity).getNextStartedActivityForResult().intent;
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, first).setup().get();

        // The request's result is handed back to MainActivity, which must stay open and start
        // another empty request.
        request.reOpen();
        shadowOf(activity).receiveResult(first, shadowOf(request).getResultCode(), shadowOf(request).getResultIntent());
        assertFalse(activity.isFinishing());
        Intent fresh = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RequestActivity.class.getName(), fresh.getComponent().getClassName());
        assertEquals(null, fresh.getAction());
    }

    @Test
    public void historyReachedFromTheRequestDrawerReloadsOnPushes() {
        UserModel me = user("09125000010");
        String code = order(me, "09125000013", "خیابان جمهوری");
        ActivityController<MainActivity> controller = launched(null);
        MainActivity activity = controller.get();
        assertTrue(activity.requestIsOpened);

        // An action equal to RequestActivity's simple name marks arrival from the request's
        // drawer; the history must then load.
        controller.newIntent(new Intent(RequestActivity.class.getSimpleName()));
        await(() -> !activity.initMain.refreshLayout.isRefreshing() && texts(page(activity, 1)).contains(code));
        // Cleared so the toast checked below can only come from the push.
        ShadowToast.reset();
        // An order push carries the tracking code and the new status as a string array.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REST_O_FCM").putExtra("DATA_", new String[]{code, "assigned"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("در حال بروزرسانی", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageWithoutOrdersShowsTheEmptyView() {
        UserModel other = user("09125000011");
        UserModel me = user("09125000012");
        order(other, me.getCellphone_no(), "میدان تجریش");
        MainActivity activity = start();

        // the start page, sent, has none; the received page has one, and shows no empty view
        assertTrue(texts(activity.initMain.layout).contains("سفرهای شما در این بخش"));
        assertTrue(texts(page(activity, 0)).contains("میدان تجریش"));
        assertFalse(texts(activity.initMain.layout).contains("سفرهای شما در این بخش"));
        page(activity, 1);
        assertTrue(texts(activity.initMain.layout).contains("سفرهای شما در این بخش"));
    }

    @Test
    public void tappingAnOrderOpensItInTheRequestScreen() {
        UserModel me = user("09125000021");
        String code = order(me, "09125000022", "خیابان انقلاب");
        MainActivity activity = start();

        item(activity, 1, code).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RequestActivity.class.getName(), intent.getComponent().getClassName());
        ShipmentModel model = new Gson().fromJson(intent.getAction(), ShipmentModel.class);
        assertEquals(code, model.getTracking_code());
        assertEquals(code, model.getRide_0().getTracking_code());
        assertEquals(me.getCellphone_no(), model.getSender_cellphone());
        assertTrue(activity.requestIsOpened);
    }

    @Test
    public void driverOnTheWayIsSubscribedAndItsMovesAreKept() {
        UserModel me = user("09125000031");
        String code = order(me, "09125000032", "خیابان شریعتی");
        // Registers a driver and assigns it to the order, putting the order on the way.
        StandIn.control("driver", StandIn.json("mobile_no", "09125000033", "name", "راننده", "lat", 35.70, "lng", 51.40));
        StandIn.control("assign", StandIn.json("tracking_code", code, "driver", "09125000033"));
        MainActivity activity = start();

        // Loading such an order starts SocketService with the order as JSON in the action, in
        // user-subscribe-order mode.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SocketService.class.getName(), service.getComponent().getClassName());
        ShipmentModel subscribed = new Gson().fromJson(service.getAction(), ShipmentModel.class);
        assertEquals(code, subscribed.getTracking_code());
        assertEquals("user-subscribe-order", subscribed.getSubscription_mode());

        // A driver move is JSON in an extra under the same name as the action.
        Intent move = new Intent("INTENT_LOCATION_NORMAL")
                .putExtra("INTENT_LOCATION_NORMAL", "{\"mobile_no\":\"09125000033\",\"lat\":35.72,\"lng\":51.42}");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(move);
        shadowOf(Looper.getMainLooper()).idle();
        // Stored in last_loc_update by tracking code as latitude then longitude, shown on the row
        // and passed on when the order is opened.
        assertArrayEquals(new double[]{35.72, 51.42}, activity.last_loc_update.get(code), 0);
        View item = item(activity, 1, code);
        assertTrue(texts(item).contains("موقعیت راننده: 35.72"));

        item.performClick();
        ShipmentModel opened = new Gson().fromJson(shadowOf(activity).getNextStartedActivityForResult().intent.getAction(), ShipmentModel.class);
        assertEquals(35.72, opened.getDriver_lat(), 0);
        assertEquals(51.42, opened.getDriver_lng(), 0);
    }

    @Test
    public void drawerShowsFetchedCreditAndPushedBalance() {
        UserModel me = user("09125000041");
        // Seeds 5000 for this user; the drawer shows it as "اعتبار 5,000 تومان" once fetched.
        StandIn.control("balance", StandIn.json("cellphone_no", me.getCellphone_no(), "amount", 5000));
        MainActivity activity = start();
        await(() -> texts(activity.initMain.layout).contains("اعتبار 5,000 تومان"));
        assertTrue(texts(activity.initMain.layout).contains(me.getName()));

        // A REST_B_FCM push replaces the fetched credit.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REST_B_FCM").putExtra("DATA_", "12345"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity.initMain.layout).contains("اعتبار 12,345 تومان"));
    }

    @Test
    public void eachDrawerEntryStartsItsScreen() {
        user("09125000051");
        MainActivity activity = start();
        // Labels and screens pair by index; each drawer entry carries its label as its view tag,
        // and the label is the failure message.
        String[] labels = {"پروفایل کاربری", "افزایش اعتبار", "تراکنش ها", "مشاهده آدرس ها", "اضافه کردن آدرس", "پشتیبانی", "اعتبار رایگان"};
        Class<?>[] screens = {ProfileActivity.class, ChargeActivity.class, MoneyActivity.class, AddressActivity.class,
                SelectActivity.class, BackUpActivity.class, ReferActivity.class};
        for (int i = 0; i < labels.length; i++) {
            activity.initMain.layout.findViewWithTag(labels[i]).performClick();
            assertEquals(labels[i], screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // history is this screen: the entry starts nothing
        activity.initMain.layout.findViewWithTag("سوابق سفارشات").performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerVersionInHistoryShowsTheUpgradeSnackbar() {
        user("09125000061");
        // A latest version above any installed build; the finally sets it back to 0 so later tests
        // show no snackbar.
        StandIn.control("version", StandIn.json("latest_version", 999999));
        try {
            MainActivity activity = start();
            // One more idle so anything posted after loading is shown.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(texts(activity.initMain.layout).contains("نسخه جدید نرم افزار موجود است"));
        } finally {
            StandIn.control("version", StandIn.json("latest_version", 0));
        }
    }
}
