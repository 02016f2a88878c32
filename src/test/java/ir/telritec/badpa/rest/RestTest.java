/*
 * Drives the Rest client's calls end to end under Robolectric, with one test per area: sign-up and
 * SMS verification, pricing and ordering, saved and recent addresses, credit, and the no-network
 * path. Each call gets a fresh Answer as its callback and blocks in StandIn.await until one of the
 * three callbacks sets done. The test then checks the error text, or parses the response with Gson
 * into a model class. StandIn.control is used both to read values the client never receives, such
 * as the SMS code, and to set state, such as a minimum version or a balance, before a call.
 */
package ir.telritec.badpa.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;

import ir.telritec.badpa.StandIn;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.CostModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.model.user.SignModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.model.user.VersioningModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RestTest {
    private Context context;
    private Rest rest;

    /** Records the one answer of a call. */
    static class Answer implements RestInterface {
        /**
         * done is volatile so that a write made on whichever thread runs a callback is seen by the
         * polling in call(); internet lets a test tell a missing network apart from an error.
         */
        volatile boolean done, internet;
        String response, error;

        public void onResponse(String response) { this.response = response; done = true; }

        public void onError(String error) { this.error = error; done = true; }

        public void onInternet() { internet = true; done = true; }

        <T> T as(Class<T> type) {
            // A call that ended in onError fails here, before parsing, instead of surfacing later
            // as a null response parsed into null.
            assertNull(error);
            return new Gson().fromJson(response, type);
        }
    }

    @Before
    public void setUp() {
        StandIn.start();
        context = RuntimeEnvironment.getApplication();
        rest = new Rest(context);
    }

    /**
     * Returns the Answer after any one callback has fired, so the caller must check whichever of
     * response, error or internet is relevant.
     */
    private Answer call(Consumer<Answer> request) {
        Answer answer = new Answer();
        request.accept(answer);
        StandIn.await(() -> answer.done);
        return answer;
    }

    /** 10.0 km due north of the origin: 3000 + 2500 a km, rounded to 100 = 28000. */
    private static DetailModel points(String receiver) {
        DetailModel ride = new DetailModel();
        ride.setSender_lat("35.70");
        ride.setSender_lng("51.40");
        // Only latitude changes, by 0.09 degrees, while longitude stays at 51.40 for both ends.
        ride.setReceiver_lat("35.79");
        ride.setReceiver_lng("51.40");
        ride.setReceiver_cellphone(receiver);
        return ride;
    }

    /**
     * The sender address set here later heads the user's recent addresses; as() fails the test if
     * the order is refused.
     */
    private ShipmentModel order(UserModel user) {
        DetailModel ride = points("09350000000");
        AddressListModel.AddressModel origin = new AddressListModel.AddressModel();
        origin.setAddress("میدان آزادی");
        ride.setSender_geo(origin);
        ShipmentModel shipment = new ShipmentModel();
        shipment.setRide_0(ride);
        return call(a -> rest.addRequest(shipment, user, a)).as(ShipmentModel.class);
    }

    @Test
    public void accountSignUpVerifyVersionAndProfile() {
        UserModel user = new UserModel();
        user.setCellphone_no("09121000001");
        user.setName("علی");
        user.setEmail("ali@mail.example");
        assertNull(call(a -> rest.signUser(user, a)).error);

        // a wrong code: the server's message reaches onError
        assertTrue(call(a -> rest.smsVerify(user, a, "0")).error.contains("کد وارد شده صحیح نیست"));
        // The client never sees the SMS code, so it is read back from StandIn for the same phone
        // number used at sign-up.
        String code = StandIn.control("sms?phone=09121000001", null).get("code").getAsString();
        SignModel signed = call(a -> rest.smsVerify(user, a, code)).as(SignModel.class);
        assertEquals("علی", signed.getUser_data().getName());
        // The token from verification is copied onto the user and the user is stored through
        // UserInstance before the token refresh.
        user.setToken(signed.getUser_data().getToken());
        UserInstance.saveUser(user, context);
        assertNull(call(a -> rest.refreshToken(null, "push-1", user, a)).error);

        // At the default minimum version no update is flagged; raising min_version to 1000 must
        // flip isUpdate to true.
        assertFalse(call(a -> rest.versioning(user, a)).as(VersioningModel.class).isUpdate());
        StandIn.control("version", StandIn.json("min_version", 1000));
        try {
            assertTrue(call(a -> rest.versioning(user, a)).as(VersioningModel.class).isUpdate());
        } finally {
            // Runs even if the assertion fails, so min_version is not left raised for later calls.
            StandIn.control("version", StandIn.json("min_version", 0));
        }

        SignModel edited = call(a -> rest.updateUser(user, a, "09121000001", "رضا", "reza@mail.example")).as(SignModel.class);
        assertEquals("رضا", edited.getUser_data().getName());
        assertEquals("reza@mail.example", edited.getUser_data().getEmail());
    }

    @Test
    public void ordersPriceRequestAndCancel() {
        UserModel user = StandIn.signIn(context, "09121000002", "سارا");
        // The discount of 2800 is a tenth of the 28000 price that points() yields.
        CostModel cost = call(a -> rest.getCost("OFF10", user, points("09350000000"), a)).as(CostModel.class);
        assertEquals(28000, cost.getPrice(), 0);
        assertEquals(2800, cost.getDiscount(), 0);

        ShipmentModel shipment = order(user);
        String code = shipment.getTracking_code();
        assertNotNull(code);
        // New orders start as "registered"; the tracking code is the key used by getOrder and
        // cancelRide.
        assertEquals("registered", shipment.getRide_0().getStatus());
        DetailModel ride = call(a -> rest.getOrder(user, a, code)).as(DetailModel.class);
        assertEquals(28000, ride.getPrice(), 0);
        // points() sets no sender name, so "سارا" here comes from the signed-in account.
        assertEquals("سارا", ride.getSender_name());

        assertNull(call(a -> rest.cancelRide(user, a, code)).error);
        assertEquals("cancelled", call(a -> rest.getOrder(user, a, code)).as(DetailModel.class).getStatus());
        // a cancelled order cannot be cancelled again
        assertTrue(call(a -> rest.cancelRide(user, a, code)).error.contains("نمیتوانید"));
    }

    @Test
    public void addressesBookmarkAndRecent() {
        UserModel user = StandIn.signIn(context, "09121000003", "مینا");
        AddressListModel.AddressModel address = new AddressListModel.AddressModel();
        address.setTitle("خانه");
        address.setAddress("خیابان ولیعصر");
        address.setLat(35.75);
        address.setLng(51.41);
        // The first save, with the flag false, returns the new entry's id. Putting that id on the
        // same object makes the second save, with the flag true, change that entry: the bookmark
        // list then holds one address with the new title, not two.
        address.setId(call(a -> rest.addAddress(user, address, a, false)).as(AddressListModel.AddressModel.class).getId());
        address.setTitle("محل کار");
        assertNull(call(a -> rest.addAddress(user, address, a, true)).error);

        AddressListModel.AddressModel[] bookmarks = call(a -> rest.getAddresses(user, a, true)).as(AddressListModel.class).getAddresses();
        assertEquals(1, bookmarks.length);
        assertEquals("محل کار", bookmarks[0].getTitle());
        assertEquals(35.75, bookmarks[0].getLat(), 1e-9);

        // The order's sender address "میدان آزادی" becomes the first entry of the non-bookmarked
        // list.
        order(user);
        AddressListModel.AddressModel[] recent = call(a -> rest.getAddresses(user, a, false)).as(AddressListModel.class).getAddresses();
        assertEquals("میدان آزادی", recent[0].getAddress());
    }

    @Test
    public void moneyBalanceAndCashToCredit() {
        UserModel user = StandIn.signIn(context, "09121000004", "نرگس");
        String code = order(user).getTracking_code();
        // A balance of 1000 cannot cover the order's 28000 price, so cashToCredit reports
        // insufficient credit.
        StandIn.control("balance", StandIn.json("cellphone_no", "09121000004", "amount", 1000));
        assertTrue(call(a -> rest.cashToCredit(user, code, a)).error.contains("اعتبار کافی نیست"));

        // A balance of 50000 covers 28000; after the transfer, the order's payment_method read
        // back from StandIn is "credit".
        StandIn.control("balance", StandIn.json("cellphone_no", "09121000004", "amount", 50000));
        assertEquals(50000, call(a -> rest.getCash(user, a)).as(MoneyModel.class).getUser_credit(), 0);
        assertNull(call(a -> rest.cashToCredit(user, code, a)).error);
        assertEquals("credit", StandIn.control("order?code=" + code, null)
                .getAsJsonObject("ride_0").get("payment_method").getAsString());
    }

    @Test
    public void noNetworkReachesOnInternet() {
        UserModel user = StandIn.signIn(context, "09121000005", "امید");
        // Clears the active network in Robolectric's ConnectivityManager shadow so Rest sees no
        // connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Answer answer = new Answer();
        // There is no await here: onInternet must already have run by the time getCash returns,
        // with no response set.
        rest.getCash(user, answer);
        assertTrue(answer.internet);
        assertNull(answer.response);
    }
}
