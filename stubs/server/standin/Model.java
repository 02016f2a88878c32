// Stand-in for the courier app's server (REST under /api/teez/ and /analytics/ws/, WebSocket /ws/user/):
// in-memory, for local runs and tests only. This file: state types, JSON helpers, geo and price math.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Model {
    static final String NO_COORDS = "مختصات مبدا و مقصد را وارد کنید";
    static final String[] TEXT = {"tracking_code", "status", "service_type", "sender_name", "sender_cellphone",
            "sender_lat", "sender_lng", "receiver_name", "receiver_cellphone", "receiver_lat", "receiver_lng",
            "who_pays", "payment_method", "voucher_code", "driver_name", "driver_cellphone", "driver_photo_link",
            "driver_plate_number", "driver_vehicle_make", "plate"};

    private Model() {
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class User {
        final String phone;
        String name, email, token = "", pushToken = "";
        double balance;
        final List<JsonObject> bookmarks = new ArrayList<>();

        User(String phone, String name, String email) {
            this.phone = phone;
            this.name = name;
            this.email = email;
        }

        JsonObject data() {
            return obj("name", name, "mobile_no", phone, "email", email, "token", token);
        }
    }

    static final class Driver {
        final String mobile;
        String name = "", photo = "", plate = "", make = "";
        double rating, lat, lng;

        Driver(String mobile) {
            this.mobile = mobile;
        }

        JsonObject json() {
            return obj("mobile_no", mobile, "name", name, "photo_link", photo, "plate_number", plate,
                    "vehicle_make", make, "rating", rating, "lat", lat, "lng", lng);
        }

        void applyTo(JsonObject r) {
            r.addProperty("driver_name", name);
            r.addProperty("driver_cellphone", mobile);
            r.addProperty("driver_photo_link", photo);
            r.addProperty("driver_plate_number", plate);
            r.addProperty("driver_vehicle_make", make);
            r.add("driver_rating", tree(rating));
            r.add("driver_lat", tree(lat));
            r.add("driver_lng", tree(lng));
        }
    }

    static final class Order {
        final List<JsonObject> rides;
        final String owner;
        JsonObject ship;
        boolean charged;

        Order(List<JsonObject> rides, String owner) {
            this.rides = rides;
            this.owner = owner;
        }

        JsonObject r0() {
            return rides.get(0);
        }

        JsonObject ride(String code) {
            for (JsonObject r : rides) if (str(r, "tracking_code").equals(code)) return r;
            return null;
        }

        long total() {
            long t = 0;
            for (JsonObject r : rides) t += r.get("price").getAsLong() - r.get("discount").getAsLong();
            return t;
        }

        boolean of(User u) {
            return u.phone.equals(owner) || u.phone.equals(str(r0(), "sender_cellphone"));
        }
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], tree(kv[i + 1]));
        return o;
    }

    static JsonElement tree(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive(num(((Number) v).doubleValue()));
        return new JsonPrimitive(v.toString());
    }

    static Number num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Number) (long) d : (Number) d;
    }

    static JsonObject msg(String m) {
        return obj("message", m);
    }

    static JsonArray arr(Iterable<? extends Object> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(tree(o));
        return a;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    static JsonObject child(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String first(String... xs) {
        for (String x : xs) if (x != null && !x.trim().isEmpty()) return x.trim();
        return "";
    }

    static int intOf(String s, int def) {
        try {
            double d = Double.parseDouble(s);
            return d == Math.rint(d) ? (int) d : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double coord(String s) {
        try {
            double d = Double.parseDouble(s);
            if (!Double.isInfinite(d) && !Double.isNaN(d)) return d;
        } catch (NumberFormatException ignored) {
        }
        throw new Fail(400, NO_COORDS);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static long round100(double x) {
        return Math.round(x / 100) * 100;
    }

    static long price(double km) {
        return round100(3000 + 2500 * km);
    }

    /**
     * Only the two fixed codes OFF10 and OFF20 are known here, giving 10 and 20 percent, in any
     * letter case. A blank code gives 0, and any other code throws a 400 Fail.
     */
    static int voucher(String v) {
        String c = v.trim().toUpperCase(Locale.ROOT);
        if (c.isEmpty()) return 0;
        if (c.equals("OFF10")) return 10;
        if (c.equals("OFF20")) return 20;
        throw new Fail(400, "کد تخفیف معتبر نیست");
    }

    static long discount(long price, int percent) {
        return Math.round(price * percent / 100.0);
    }

    // A ride detail built from client input; prev (the previous ride) makes it a sub-ride starting at prev's destination.
    static JsonObject ride(JsonObject in, JsonObject prev) {
        JsonObject r = new JsonObject();
        for (String k : TEXT) r.addProperty(k, k.startsWith("driver_") ? "" : str(in, k));
        if (prev != null) {
            for (String k : new String[]{"name", "cellphone", "lat", "lng"})
                r.addProperty("sender_" + k, str(prev, "receiver_" + k));
            for (String k : new String[]{"service_type", "who_pays", "payment_method", "voucher_code"})
                r.addProperty(k, str(prev, k));
        }
        if (str(r, "who_pays").isEmpty()) r.addProperty("who_pays", "sender");
        if (str(r, "payment_method").isEmpty()) r.addProperty("payment_method", "cash");
        double[] a = place(r, prev != null ? child(prev, "receiver_geo") : child(in, "sender_geo"), "sender");
        double[] b = place(r, child(in, "receiver_geo"), "receiver");
        if (str(r, "receiver_cellphone").isEmpty()) throw new Fail(400, "شماره موبایل گیرنده را وارد کنید");
        long p = price(km(a[0], a[1], b[0], b[1]));
        r.addProperty("price", p);
        r.addProperty("discount", discount(p, voucher(str(r, "voucher_code"))));
        for (String k : new String[]{"driver_lat", "driver_lng", "driver_rating", "rating"}) r.addProperty(k, 0);
        r.add("rides", new JsonArray());
        return r;
    }

    private static double[] place(JsonObject r, JsonObject geo, String side) {
        String lat = first(str(r, side + "_lat"), str(geo, "lat")), lng = first(str(r, side + "_lng"), str(geo, "lng"));
        double[] p = {coord(lat), coord(lng)};
        r.addProperty(side + "_lat", lat);
        r.addProperty(side + "_lng", lng);
        r.add(side + "_geo", obj("address", str(geo, "address"), "lat", p[0], "lng", p[1]));
        return p;
    }

    static JsonObject statusData(JsonObject r, String old) {
        JsonObject d = obj("notif_type", "order_status_change", "order_code", str(r, "tracking_code"),
                "status", str(r, "status"), "old_status", old);
        for (String k : new String[]{"driver_name", "driver_cellphone", "driver_photo_link", "driver_lat", "driver_lng",
                "driver_plate_number", "driver_vehicle_make", "driver_rating", "who_pays", "payment_method"})
            d.addProperty(k, str(r, k));
        return d;
    }

    /**
     * The signature is drawn from the tracking code's characters rather than kept from an upload,
     * so the same code always yields the same 240 by 100 PNG.
     */
    static byte[] signature(String code) throws IOException {
        BufferedImage img = new BufferedImage(240, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 100);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(20, 40, 130));
        g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D.Double path = new Path2D.Double();
        path.moveTo(15, 55);
        int n = Math.max(1, code.length());
        for (int i = 0; i < code.length(); i++) {
            double x = 15 + (i + 1) * 210.0 / n, dy = (code.charAt(i) * 37 % 50) - 25;
            path.quadTo(x - 105.0 / n, 50 + (i % 2 == 0 ? -1 : 1) * (20 + dy / 2), x, 55 + dy / 3);
        }
        g.draw(path);
        g.drawLine(15, 88, 225, 88);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
