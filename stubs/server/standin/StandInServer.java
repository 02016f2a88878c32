// Stand-in for the courier app's server (REST under /api/teez/ and /analytics/ws/, WebSocket /ws/user/):
// in-memory, for local runs and tests only. HTTP and WebSocket on one port, plus a /control/ path for the dispatch side.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static standin.Model.*;

public class StandInServer extends NanoWSD {
    private static final String NO_ORDER = "سفارش یافت نشد", NO_CREDIT = "اعتبار کافی نیست";

    private final int port;
    private final Random rnd = new Random();
    private final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>(), lastCode = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Order> byCode = new HashMap<>();
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Sock> sockets = new HashMap<>();
    private final Map<String, String> acks = new LinkedHashMap<>();
    private final List<JsonObject> complaints = new ArrayList<>();
    private final Timer later = new Timer(true);
    private int minVersion, latestVersion;
    private long nextBookmark = 1;

    public StandInServer(int port) {
        super("127.0.0.1", port = port == 0 ? freePort() : port);
        this.port = port;
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8089")));
        s.start(0, false);
        System.out.println("stand-in server on 127.0.0.1:" + s.getPort());
    }

    // No read timeout: WebSockets stay open while idle.
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    public int getPort() {
        return port;
    }

    @Override
    protected Response serveHttp(IHTTPSession s) {
        String q = s.getQueryParameterString(), path = s.getUri().replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        System.out.println(s.getMethod() + " " + s.getUri() + (q == null ? "" : "?" + q));
        try {
            String body = readBody(s);
            JsonObject in = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                if (path.startsWith("/signatures/") && path.endsWith(".png")) {
                    byte[] png = signature(delivered(path.substring(12, path.length() - 4)));
                    return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
                }
                return json(200, route(s, path, in));
            }
        } catch (Fail f) {
            return json(f.code, msg(f.getMessage()));
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | IOException e) {
            return json(400, msg("درخواست نامعتبر است"));
        }
    }

    private static String readBody(IHTTPSession s) throws IOException {
        String len = s.getHeaders().get("content-length");
        byte[] b = new byte[len == null ? 0 : Integer.parseInt(len.trim())];
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Response json(int code, JsonElement e) {
        byte[] b = e.toString().getBytes(StandardCharsets.UTF_8);
        return newFixedLengthResponse(Response.Status.lookup(code), "application/json; charset=utf-8", new ByteArrayInputStream(b), b.length);
    }

    private JsonElement route(IHTTPSession s, String path, JsonObject in) {
        Map<String, String> q = new HashMap<>();
        for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) q.put(e.getKey(), e.getValue().get(0));
        if (path.startsWith("/control/")) return control(path.substring(9), in, q);
        if (path.startsWith("/analytics/ws/")) {
            String[] p = path.substring(14).split("/");
            User u = tokens.get(p.length > 1 ? p[1] : "");
            if (u == null) u = user(s);
            acks.put(p[0], u.phone);
            System.out.println("ack " + p[0] + " from " + u.phone);
            return msg("ok");
        }
        if (!path.startsWith("/api/teez/")) throw new Fail(404, "مسیر یافت نشد");
        String name = path.substring(10);
        switch (name) {
            case "handshake":
                return obj("update", intOf(str(in, "version"), 0) < minVersion);
            case "user_signup": {
                String phone = str(in, "cellphone_no");
                if (phone.isEmpty()) throw new Fail(400, "شماره موبایل را وارد کنید");
                if (users.containsKey(phone)) throw new Fail(400, "این شماره قبلا ثبت نام کرده است");
                users.put(phone, new User(phone, str(in, "name"), first(str(in, "email"), str(in, "user_email"))));
                return sendCode(phone);
            }
            case "user_login": {
                String phone = str(in, "cellphone_no");
                if (!users.containsKey(phone)) throw new Fail(404, "کاربری با این شماره یافت نشد");
                return sendCode(phone);
            }
            case "sms_verify": {
                String phone = str(in, "cellphone_no"), code = pending.get(phone);
                User u = users.get(phone);
                if (u == null || code == null || !code.equals(str(in, "sms_code")))
                    throw new Fail(400, "کد وارد شده صحیح نیست");
                pending.remove(phone);
                tokens.remove(u.token);
                u.token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(u.token, u);
                return obj("user_data", u.data());
            }
            // Road distance is faked as 1.3 times the great-circle distance, in metres, and
            // duration assumes 30 km/h (about 8.33 m/s). For example, 10 km straight gives 13000 m
            // and 1560 s.
            case "distance": {
                double[] a = pair(q.get("origin")), b = pair(q.get("destination"));
                double m = km(a[0], a[1], b[0], b[1]) * 1300;
                return obj("distance", Math.round(m), "duration", Math.round(m / (30 / 3.6)));
            }
            default:
                return api(s, name, in, user(s));
        }
    }

    private JsonElement api(IHTTPSession s, String name, JsonObject in, User u) {
        switch (name) {
            case "token_update":
                u.pushToken = str(in, "new_token");
                return msg("ok");
            case "user_history":
                return history(u, intOf(str(in, "version"), 0));
            case "price_enquiry": {
                long p = price(km(coord(str(in, "sender_lat")), coord(str(in, "sender_lng")),
                        coord(str(in, "receiver_lat")), coord(str(in, "receiver_lng"))));
                long two = round100(p * 1.7);
                int pct = voucher(str(in, "voucher_code"));
                return obj("price", p, "discount", discount(p, pct), "price_two_ways", two, "discount_two_ways", discount(two, pct));
            }
            case "user_addresses":
                return obj("addresses", recentAddresses(u));
            case "ride_request":
                return rideRequest(in, u);
            case "order_loc_request":
                return ride(str(in, "tracking_code"));
            case "cancel_order":
                return cancel(mine(str(in, "tracking_code"), u));
            case "order_complaint":
                in.addProperty("user", u.phone);
                complaints.add(in);
                System.out.println("complaint #" + complaints.size() + ": " + in);
                return msg("ok");
            case "user_profile_edit":
                if (str(in, "name").isEmpty()) throw new Fail(400, "نام را وارد کنید");
                u.name = str(in, "name");
                if (in.has("email")) u.email = str(in, "email");
                return obj("user_data", u.data());
            case "balance_enquiry":
                return obj("user_credit", u.balance);
            case "center_details":
                return obj("CENTER_PHONE", "02188776655");
            case "rating":
                return rate(in, u);
            case "order/change-payment":
                return toCredit(mine(str(in, "tracking_code"), u), u);
            default:
        }
        if (name.equals("user/bookmarks") || name.startsWith("user/bookmarks/"))
            return bookmarks(s.getMethod(), name.substring(14), in, u);
        String[] p = name.split("/");
        if (p.length == 2 && p[0].equals("order")) return ride(p[1]);
        // The upload body is ignored here. Once the ride is delivered, the answer links to the
        // signature this server draws from the code under /signatures/.
        if (p.length == 3 && p[0].equals("order") && p[2].equals("upload-signature-picture")) {
            JsonObject r = ride(delivered(p[1]));
            return obj("tracking_code", p[1], "receiver_name", str(r, "receiver_name"),
                    "picture_link", "http://127.0.0.1:" + port + "/signatures/" + p[1] + ".png");
        }
        throw new Fail(404, "مسیر یافت نشد");
    }

    private User user(IHTTPSession s) {
        User u = tokens.get(s.getHeaders().get("usertoken"));
        if (u == null) throw new Fail(401, "لطفا دوباره وارد شوید");
        return u;
    }

    /**
     * The four-digit code, from 1000 to 9999, is only printed and kept in lastCode, where
     * /control/sms can read it; no SMS goes out. It stays pending until it is verified or a later
     * request replaces it.
     */
    private JsonObject sendCode(String phone) {
        String code = String.valueOf(1000 + rnd.nextInt(9000));
        pending.put(phone, code);
        lastCode.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        return msg("کد تایید ارسال شد");
    }

    private static double[] pair(String s) {
        String[] p = (s == null ? "" : s).split(",");
        if (p.length != 2) throw new Fail(400, NO_COORDS);
        return new double[]{coord(p[0].trim()), coord(p[1].trim())};
    }

    private JsonObject history(User u, int version) {
        JsonArray sent = new JsonArray(), received = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (u.phone.equals(str(o.r0(), "sender_cellphone"))) sent.add(o.r0());
            for (JsonObject r : o.rides) if (u.phone.equals(str(r, "receiver_cellphone"))) received.add(r);
        }
        return obj("orders_sender", sent, "orders_receiver", received, "upgrade", version < latestVersion,
                "service_list", arr(Arrays.asList("پیک موتوری", "وانت")));
    }

    private JsonArray recentAddresses(User u) {
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (!orders.get(i).of(u)) continue;
            for (JsonObject r : orders.get(i).rides) {
                for (String side : new String[]{"sender", "receiver"}) {
                    JsonObject g = child(r, side + "_geo");
                    String a = str(g, "address");
                    if (!a.isEmpty() && seen.add(a))
                        out.add(obj("title", str(r, side + "_name"), "address", a, "lat", g.get("lat"), "lng", g.get("lng")));
                }
            }
        }
        return out;
    }

    private JsonElement bookmarks(Method m, String rest, JsonObject in, User u) {
        if (rest.isEmpty() && m == Method.GET) return obj("addresses", arr(u.bookmarks));
        if (rest.isEmpty() && m == Method.POST) {
            JsonObject b = bookmark(in, nextBookmark);
            nextBookmark++;
            u.bookmarks.add(b);
            return b;
        }
        if (!rest.isEmpty() && m == Method.PUT) {
            for (int i = 0; i < u.bookmarks.size(); i++) {
                if (str(u.bookmarks.get(i), "id").equals(rest.substring(1))) {
                    JsonObject b = bookmark(in, u.bookmarks.get(i).get("id").getAsLong());
                    u.bookmarks.set(i, b);
                    return b;
                }
            }
            throw new Fail(404, "آدرس یافت نشد");
        }
        throw new Fail(405, "درخواست نامعتبر است");
    }

    private static JsonObject bookmark(JsonObject in, long id) {
        if (str(in, "title").isEmpty()) throw new Fail(400, "عنوان آدرس را وارد کنید");
        return obj("id", id, "title", str(in, "title"), "address", str(in, "address"),
                "lat", coord(str(in, "lat")), "lng", coord(str(in, "lng")));
    }

    private JsonObject rideRequest(JsonObject in, User u) {
        JsonElement e = in.get("ride_0");
        if (e == null || !e.isJsonObject()) throw new Fail(400, "اطلاعات سفارش ناقص است");
        JsonObject src = e.getAsJsonObject().deepCopy();
        String phone = first(str(in, "sender_cellphone"), str(src, "sender_cellphone"), u.phone);
        String name = first(str(in, "sender_name"), str(src, "sender_name"), u.name);
        src.addProperty("sender_cellphone", phone);
        src.addProperty("sender_name", name);
        List<JsonObject> rides = new ArrayList<>();
        rides.add(Model.ride(src, null));
        JsonArray subs = new JsonArray();
        JsonElement more = src.get("rides");
        if (more != null && more.isJsonArray()) {
            for (JsonElement x : more.getAsJsonArray()) {
                JsonObject r = Model.ride(x.getAsJsonObject(), rides.get(rides.size() - 1));
                rides.add(r);
                subs.add(r);
            }
        }
        JsonObject r0 = rides.get(0);
        r0.add("rides", subs);
        Order o = new Order(rides, u.phone);
        if ("credit".equals(str(r0, "payment_method")) && u.balance < o.total()) throw new Fail(400, NO_CREDIT);
        for (JsonObject r : rides) {
            String code;
            do code = String.format("BP%06d", rnd.nextInt(1000000)); while (byCode.containsKey(code));
            r.addProperty("tracking_code", code);
            r.addProperty("status", "registered");
            byCode.put(code, o);
        }
        o.ship = obj("tracking_code", str(r0, "tracking_code"), "sender_name", name, "sender_cellphone", phone,
                "ride_0", r0, "is_test", intOf(str(in, "is_test"), 0));
        orders.add(o);
        if (o.ship.get("is_test").getAsInt() == 1) simulateDriver(r0);
        return o.ship;
    }

    // "Simulate driver" (is_test 1): a driver of the stand-in's own near the origin takes the order, as
    // /control/driver and /control/assign would; two seconds later, so the app has its answer and listens.
    private void simulateDriver(JsonObject r0) {
        String code = str(r0, "tracking_code");
        JsonObject driver = obj("mobile_no", "09180" + code.substring(2), "name", "راننده آزمایشی",
                "plate_number", "11ب111", "vehicle_make", "پراید", "rating", 5,
                "lat", coord(str(r0, "sender_lat")) + 0.002, "lng", coord(str(r0, "sender_lng")) + 0.002);
        later.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (StandInServer.this) {
                    control("driver", driver, null);
                    try {
                        control("assign", obj("tracking_code", code, "driver", str(driver, "mobile_no")), null);
                    } catch (Fail cancelledMeanwhile) {
                        System.out.println("simulated driver: " + code + " " + cancelledMeanwhile.getMessage());
                    }
                }
            }
        }, 2000);
    }

    private Order order(String code) {
        Order o = byCode.get(code);
        if (o == null) throw new Fail(404, NO_ORDER);
        return o;
    }

    private JsonObject ride(String code) {
        return order(code).ride(code);
    }

    private Order mine(String code, User u) {
        Order o = byCode.get(code);
        if (o == null || !o.of(u)) throw new Fail(404, NO_ORDER);
        return o;
    }

    private String delivered(String code) {
        Order o = byCode.get(code);
        if (o == null || !"delivered".equals(str(o.ride(code), "status"))) throw new Fail(404, "امضای این سفارش موجود نیست");
        return code;
    }

    private JsonObject cancel(Order o) {
        if (!Arrays.asList("registered", "assigned", "arrived_sender").contains(str(o.r0(), "status")))
            throw new Fail(400, "در این مرحله نمیتوانید سفارش خود را لغو کنید.");
        for (JsonObject r : o.rides) setStatus(o, r, "cancelled");
        return msg("سفارش لغو شد");
    }

    private JsonObject rate(JsonObject in, User u) {
        int rating = intOf(str(in, "rating"), 0);
        if (rating < 1 || rating > 5) throw new Fail(400, "امتیاز باید بین ۱ تا ۵ باشد");
        Order o = byCode.get(str(in, "tracking_code"));
        if (o == null || !o.of(u) || !"delivered".equals(str(o.r0(), "status")))
            throw new Fail(400, "فقط سفارش تحویل شده را میتوانید امتیاز دهید");
        if (o.r0().get("rating").getAsInt() != 0) throw new Fail(400, "به این سفارش قبلا امتیاز داده اید");
        o.r0().addProperty("rating", rating);
        return msg("ok");
    }

    private JsonObject toCredit(Order o, User u) {
        if (!"cash".equals(str(o.r0(), "payment_method"))) throw new Fail(400, "روش پرداخت این سفارش نقدی نیست");
        if (u.balance < o.total()) throw new Fail(400, NO_CREDIT);
        for (JsonObject r : o.rides) {
            r.addProperty("payment_method", "credit");
            r.addProperty("who_pays", "sender");
        }
        return msg("ok");
    }

    private void setStatus(Order o, JsonObject r, String status) {
        String old = str(r, "status");
        r.addProperty("status", status);
        Set<String> to = new LinkedHashSet<>(Arrays.asList(o.owner, str(o.r0(), "sender_cellphone"), str(r, "receiver_cellphone")));
        for (String phone : to) push(phone, notification(statusData(r, old)));
        User payer = users.get(o.owner);
        if (status.equals("delivered") && r == o.rides.get(o.rides.size() - 1) && !o.charged
                && "credit".equals(str(o.r0(), "payment_method")) && payer != null) {
            o.charged = true;
            setBalance(payer, payer.balance - o.total());
        }
    }

    private void setBalance(User u, double amount) {
        double old = u.balance;
        u.balance = amount;
        push(u.phone, notification(obj("notif_type", "balance_change", "old_amount", String.valueOf(num(old)),
                "new_amount", String.valueOf(num(amount)))));
    }

    private static JsonObject notification(JsonObject data) {
        return obj("type", "notification", "n_id", UUID.randomUUID().toString(), "ack", true, "data", data);
    }

    /**
     * Nothing is queued: a phone with no open socket misses the message.
     */
    private void push(String phone, JsonObject message) {
        Sock k = sockets.get(phone);
        if (k != null) k.send(message);
    }

    private Driver driver(String mobile) {
        Driver d = drivers.get(mobile);
        if (d == null) throw new Fail(404, "راننده یافت نشد");
        return d;
    }

    private void moved(Driver d) {
        for (Order o : orders) {
            for (JsonObject r : o.rides) {
                String st = str(r, "status");
                if (d.mobile.equals(str(r, "driver_cellphone")) && !st.equals("delivered") && !st.equals("cancelled")) {
                    r.add("driver_lat", tree(d.lat));
                    r.add("driver_lng", tree(d.lng));
                }
            }
        }
        JsonObject normal = obj("type", "driver-location", "mobile_no", d.mobile, "lat", d.lat, "lng", d.lng);
        JsonObject realtime = obj("type", "driver-location-realtime", "mobile_no", d.mobile, "lat", d.lat, "lng", d.lng);
        for (Sock k : sockets.values()) {
            if (k.normal.contains(d.mobile)) k.send(normal);
            if (k.realtime.contains(d.mobile)) k.send(realtime);
            if (k.near != null) k.send(proximity(k.near));
        }
    }

    private JsonObject proximity(double[] p) {
        JsonArray list = new JsonArray();
        for (Driver d : drivers.values())
            if (km(p[0], p[1], d.lat, d.lng) <= 5) list.add(obj("mobile_no", d.mobile, "lat", d.lat, "lng", d.lng));
        return obj("type", "user-proximity-data", "locations", list);
    }

    private JsonElement control(String what, JsonObject in, Map<String, String> q) {
        switch (what) {
            case "driver": {
                String mobile = str(in, "mobile_no");
                if (mobile.isEmpty()) throw new Fail(400, "شماره راننده را وارد کنید");
                Driver d = drivers.get(mobile);
                if (d == null) drivers.put(mobile, d = new Driver(mobile));
                d.name = first(str(in, "name"), d.name);
                d.photo = first(str(in, "photo_link"), d.photo);
                d.plate = first(str(in, "plate_number"), d.plate);
                d.make = first(str(in, "vehicle_make"), d.make);
                if (in.has("rating")) d.rating = coord(str(in, "rating"));
                if (in.has("lat") && in.has("lng")) {
                    d.lat = coord(str(in, "lat"));
                    d.lng = coord(str(in, "lng"));
                    moved(d);
                }
                return d.json();
            }
            case "assign": {
                Order o = order(str(in, "tracking_code"));
                Driver d = driver(str(in, "driver"));
                String st = str(o.r0(), "status");
                if (!st.equals("registered") && !st.equals("assigned")) throw new Fail(400, "این سفارش قابل واگذاری نیست");
                for (JsonObject r : o.rides) {
                    d.applyTo(r);
                    setStatus(o, r, "assigned");
                }
                return o.ship;
            }
            case "move": {
                Driver d = driver(str(in, "driver"));
                d.lat = coord(str(in, "lat"));
                d.lng = coord(str(in, "lng"));
                moved(d);
                return d.json();
            }
            case "status": {
                String code = str(in, "tracking_code"), status = str(in, "status");
                if (status.isEmpty()) throw new Fail(400, "وضعیت را وارد کنید");
                Order o = order(code);
                setStatus(o, o.ride(code), status);
                return o.ride(code);
            }
            case "balance": {
                User u = users.get(str(in, "cellphone_no"));
                if (u == null) throw new Fail(404, "کاربری با این شماره یافت نشد");
                setBalance(u, coord(str(in, "amount")));
                return obj("cellphone_no", u.phone, "balance", u.balance);
            }
            case "version":
                if (in.has("min_version")) minVersion = intOf(str(in, "min_version"), minVersion);
                if (in.has("latest_version")) latestVersion = intOf(str(in, "latest_version"), latestVersion);
                return obj("min_version", minVersion, "latest_version", latestVersion);
            case "sms": {
                String code = lastCode.get(q.get("phone"));
                if (code == null) throw new Fail(404, "کدی برای این شماره ارسال نشده است");
                return obj("code", code);
            }
            case "order":
                return order(q.get("code")).ship;
            case "acks":
                return obj("acks", arr(acks.keySet()));
            default:
                throw new Fail(404, "مسیر یافت نشد");
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession s) {
        String path = s.getUri().replaceAll("/+", "/");
        User u;
        synchronized (this) {
            u = path.equals("/ws/user") || path.equals("/ws/user/") ? tokens.get(s.getCookies().read("user_token")) : null;
        }
        return new Sock(s, u);
    }

    private void onClient(Sock k, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String who = str(m, "mobile_no");
        switch (str(m, "type")) {
            case "user-subscribe-order":
                k.normal.add(who);
                break;
            case "user-unsubscribe-order":
                k.normal.remove(who);
                break;
            case "user-subscribe-order-realtime":
                k.realtime.add(who);
                break;
            case "user-unsubscribe-order-realtime":
                k.realtime.remove(who);
                break;
            case "user-subscribe-proximity":
                try {
                    k.near = new double[]{coord(str(m, "lat")), coord(str(m, "lng"))};
                    k.send(proximity(k.near));
                } catch (Fail ignored) {
                }
                break;
            case "user-unsubscribe-proximity":
                k.near = null;
                break;
            default:
        }
    }

    private final class Sock extends WebSocket {
        final User user;
        final Set<String> normal = new HashSet<>(), realtime = new HashSet<>();
        double[] near;

        Sock(IHTTPSession s, User user) {
            super(s);
            this.user = user;
        }

        @Override
        protected void onOpen() {
            if (user == null) {
                quit("unknown token");
                return;
            }
            System.out.println("ws open " + user.phone);
            synchronized (StandInServer.this) {
                Sock old = sockets.put(user.phone, this);
                if (old != null) old.quit("replaced");
            }
        }

        void quit(String reason) {
            try {
                close(WebSocketFrame.CloseCode.PolicyViolation, reason, false);
            } catch (IOException ignored) {
            }
        }

        void send(JsonObject o) {
            try {
                send(o.toString());
            } catch (IOException ignored) {
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            if (user == null) return;
            synchronized (StandInServer.this) {
                sockets.remove(user.phone, this);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame f) {
            if (user == null || f.getTextPayload() == null) return;
            System.out.println("ws " + user.phone + ": " + f.getTextPayload());
            synchronized (StandInServer.this) {
                onClient(this, f.getTextPayload());
            }
        }

        @Override
        protected void onPong(WebSocketFrame f) {
        }

        @Override
        protected void onException(IOException e) {
        }
    }
}
