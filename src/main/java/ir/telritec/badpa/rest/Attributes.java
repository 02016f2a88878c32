package ir.telritec.badpa.rest;

/**
 * The server addresses the app talks to: the REST base and the socket. dynamic points both at
 * another host, as the launch screen's address dialog does.
 */
public class Attributes {
    public static String BASE_URL = "https://api.example/";
    public static String SOCKET_URL = "wss://socket.example/ws/user/";

    /**
     * @param hostPort "host:port", without scheme or path
     */
    public static void dynamic(String hostPort) {
        BASE_URL = "http://" + hostPort + "/";
        SOCKET_URL = "ws://" + hostPort + "/ws/user/";
    }
}
