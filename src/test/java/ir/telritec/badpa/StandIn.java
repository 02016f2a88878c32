package ir.telritec.badpa;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.util.Utils;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * Test helper: one stand-in server per test JVM on loopback, the app pointed at it with
 * Attributes.dynamic, its control path, and a signed-in user made through the server's own
 * signup and SMS check.
 */
public class StandIn {
    private static StandInServer server;

    public static synchronized void start() {
        if (server == null) {
            server = new StandInServer(0);
            try {
                server.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        Attributes.dynamic("127.0.0.1:" + server.getPort());
    }

    public static int port() {
        return server.getPort();
    }

    /**
     * Stops and starts the server on its port, as a server restart does: every open socket is
     * dropped, the state stays.
     */
    public static void restart() {
        server.stop();
        try {
            server.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Requests that the server of answering() has had. */
    public static final AtomicInteger answered = new AtomicInteger();

    /**
     * A loopback server answering every request with 200 and the given body, for the bodies the
     * stand-in never sends; its host:port.
     */
    public static String answering(String body) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        answered.set(0);
        Thread thread = new Thread(() -> {
            while (true)
                try (Socket socket = listener.accept()) {
                    answered.incrementAndGet();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) ;
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return;
                }
        });
        thread.setDaemon(true);
        thread.start();
        return "127.0.0.1:" + listener.getLocalPort();
    }

    /**
     * A plain HTTP call to the stand-in; the answer body as a JSON object.
     */
    public static JsonObject call(String method, String path, Object body, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
            connection.setRequestMethod(method);
            if (token != null)
                connection.setRequestProperty("USERToken", token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return new Gson().fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static JsonObject control(String path, Object body) {
        return call(body == null ? "GET" : "POST", "/control/" + path, body, null);
    }

    public static JsonObject json(Object... keyValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2)
            json.add((String) keyValues[i], new Gson().toJsonTree(keyValues[i + 1]));
        return json;
    }

    /**
     * Signs a new user up on the stand-in and stores it as the app does after login.
     */
    public static UserModel signIn(Context context, String phone, String name) {
        call("POST", "/api/teez/user_signup", json("cellphone_no", phone, "name", name, "email", phone + "@mail.example"), null);
        String code = control("sms?phone=" + phone, null).get("code").getAsString();
        JsonObject data = call("POST", "/api/teez/sms_verify", json("cellphone_no", phone, "sms_code", code), null)
                .getAsJsonObject("user_data");
        UserModel user = new UserModel();
        user.setCellphone_no(phone);
        user.setName(name);
        user.setToken(data.get("token").getAsString());
        UserInstance.saveUser(user, context);
        Utils.setSigned(context);
        return user;
    }

    /**
     * Runs the main looper until the condition holds (network answers arrive on other threads).
     */
    public static void await(java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out");
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
