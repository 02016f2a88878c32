/*
 * Keeps one WebSocket connection to the server open for a logged-in user and turns requests into
 * subscribe and unsubscribe text messages on it; each request is JSON carried in a start intent's
 * action string. onStartCommand sends a request at once when the socket is up; otherwise it calls
 * connect and starts a loop in which run() calls connect(null) every 5 seconds. Listener
 * callbacks, which run on the socket's thread, update isTrying and isAvailable, replay queued
 * requests once connected, and clear the flags and the subscription records on failure or
 * disconnect. Incoming text is parsed into a SocketModel, routed by type to TaskHandler or to one
 * of three local broadcasts, and acknowledged over REST when it asks for it.
 */
package ir.telritec.badpa.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.notificationhandler.TaskHandler;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The service is itself the Runnable that the handler posts, so run() is the retry tick.
 */
public class SocketService extends Service implements Runnable {
    public  static final String TAG = "###Service|Socket";

    /**
     * The three public SUBSCRIPTION values are both the subscription_mode strings that
     * subscription() switches on and the "type" field sent to the server; the UNSUBSCRIPTION
     * values are only ever sent.
     */
    public  static final String SUBSCRIPTION_NORMAL = "user-subscribe-order";
    private static final String UNSUBSCRIPTION_NORMAL = "user-unsubscribe-order";
    public  static final String SUBSCRIPTION_PROXIMITY = "user-subscribe-proximity";
    private static final String UNSUBSCRIPTION_PROXIMITY = "user-unsubscribe-proximity";
    public  static final String SUBSCRIPTION_TRACKING = "user-subscribe-order-realtime";
    private static final String UNSUBSCRIPTION_TRACKING = "user-unsubscribe-order-realtime";

    /**
     * Action names for the local broadcasts; each is also used as the extra key under which the
     * raw message JSON is stored.
     */
    public static final  String INTENT_LOCATION_NORMAL = "INTENT_LOCATION_NORMAL";
    public static final  String INTENT_LOCATION_TRACKING = "INTENT_LOCATION_TRACKING";
    public static final  String INTENT_LOCATION_PROXIMITY = "INTENT_LOCATION_PROXIMITY";

    private WebSocket webSocket;

    /**
     * Created with the no-argument constructor when the service object is built, which Android
     * does on the main thread, so run() executes on the main looper.
     */
    private Handler handler = new Handler();

    // Written by the socket's callback thread and read on the main thread.
    private volatile boolean isTrying;
    private volatile boolean isAvailable;
    private boolean isRetryScheduled;

    /**
     * Records of shipments currently subscribed in normal and tracking mode, matched by tracking
     * code; they stop duplicate subscribe messages and unsubscribes for codes never subscribed.
     * Proximity keeps no record.
     */
    private ArrayList<ShipmentModel> list_normal = new ArrayList<>();
    private ArrayList<ShipmentModel> list_tracking = new ArrayList<>();
    /**
     * Requests that arrive while the socket is connecting, sent from onConnected.
     */
    private ConcurrentLinkedQueue<String> waiting = new ConcurrentLinkedQueue<>();

    /**
     * A request is only handled while a user is logged in. When the socket is not ready,
     * connect(intent) either starts an attempt that replays this intent or queues its action. A
     * null intent or action just falls through to connect and the retry loop.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if(UserInstance.getUser(this) != null){
            if(isAvailable && webSocket != null && intent != null && (intent.getAction()!= null)){
                subscription(intent.getAction());
            }
            else {
                connect(intent);
                runHandler();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it; the
        // loop only restarts with a new start request.
        return START_NOT_STICKY;
    }

    private void runHandler(){
        // isRetryScheduled is never cleared, so at most one retry chain is posted for the life of
        // this instance.
        if(!isRetryScheduled){
            isRetryScheduled = true;
            // The first tick fires 5000 ms after the first connect, and run() then reposts itself.
            handler.postDelayed(this,5000);
        }
    }

    /**
     * Scans the whole list and keeps the index that indexOf gives for the last entry with an equal
     * non-null tracking code; -2 means no match. Because i is an int, remove(i) removes by
     * position, and only one entry goes.
     */
    private void unSubscribeNormal(ShipmentModel model){
        int i = -2;
        for (ShipmentModel shipmentModel : list_normal){
            if(model.getTracking_code()!=null && shipmentModel.getTracking_code()!=null){
                if(model.getTracking_code().equals(shipmentModel.getTracking_code())){
                    i = list_normal.indexOf(shipmentModel);
                }
            }
        }
        if(i!=-2){
            list_normal.remove(i);
        }
    }
    /**
     * Adds without checking; callers check isSubscribedNormal first, so codes stay unique.
     */
    private void subscribeNormal(ShipmentModel model){
        list_normal.add(model);
    }
    /**
     * A null tracking code on either side never matches, so a model without a code is always
     * reported as not subscribed.
     */
    private boolean isSubscribedNormal(ShipmentModel model){
        boolean result = false;
        for (ShipmentModel shipmentModel : list_normal){
            if(model.getTracking_code()!=null && shipmentModel.getTracking_code()!=null){
                if(model.getTracking_code().equals(shipmentModel.getTracking_code())){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same search and removal as unSubscribeNormal, applied to list_tracking.
     */
    private void unSubscribeTracking(ShipmentModel model){
        int i = -2;
        for (ShipmentModel shipmentModel : list_tracking){
            if(model.getTracking_code()!=null && shipmentModel.getTracking_code()!=null){
                if(model.getTracking_code().equals(shipmentModel.getTracking_code())){
                    i = list_tracking.indexOf(shipmentModel);
                }
            }
        }
        if(i!=-2){
            list_tracking.remove(i);
        }
    }
    private void subscribeTracking(ShipmentModel model){
        list_tracking.add(model);
    }
    /**
     * Same matching rule as isSubscribedNormal: equal non-null tracking codes only.
     */
    private boolean isSubscribedTracking(ShipmentModel model){
        boolean result = false;
        for (ShipmentModel shipmentModel : list_tracking){
            if(model.getTracking_code()!=null && shipmentModel.getTracking_code()!=null){
                if(model.getTracking_code().equals(shipmentModel.getTracking_code())){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Synchronized because it is reached both from onStartCommand on the main thread and from
     * onConnected on the socket's thread, and it changes the record lists. subscription_mode picks
     * the family and subscription_value picks subscribe or unsubscribe. A null model, a null mode
     * or an unknown mode sends nothing.
     */
    private synchronized void subscription(String data){
        ShipmentModel model = new Gson().fromJson(data,ShipmentModel.class);
        if(model!=null){
            if(model.getSubscription_mode()!=null){
                switch (model.getSubscription_mode()){
                    case SUBSCRIPTION_NORMAL :
                        if(model.isSubscription_value()){
                            subNormal(model);
                        }
                        else {
                            unSubNormal(model);
                        }
                        break;
                    case SUBSCRIPTION_PROXIMITY:
                        if(model.isSubscription_value()){
                            subProximity(model);
                        }
                        else {
                            unSubProximity(model);
                        }
                        break;
                    case SUBSCRIPTION_TRACKING :
                        if(model.isSubscription_value()){
                            subTracking(model);
                        }
                        else {
                            unSubTracking(model);
                        }
                        break;
                }
            }
        }
    }

    /**
     * The record is removed before sending, and only a recorded shipment is unsubscribed. The
     * message is {"type":"user-unsubscribe-order","mobile_no":"…"} with the ride_0 driver's
     * cellphone filled in by plain concatenation, without escaping.
     */
    private void unSubNormal(ShipmentModel model){
        if(isSubscribedNormal(model)){
            unSubscribeNormal(model);
            String message = "{\"type\":\""+UNSUBSCRIPTION_NORMAL+"\",\"mobile_no\":\""+model.getRide_0().getDriver_cellphone()+"\"}";
            webSocket.sendText(message);
            Log.d(TAG,"unSubScribe() returned: " + message);
        }
    }
    /**
     * Mirrors unSubNormal for the realtime tracking family and list_tracking.
     */
    private void unSubTracking(ShipmentModel model){
        if(isSubscribedTracking(model)){
            unSubscribeTracking(model);
            String message = "{\"type\":\""+UNSUBSCRIPTION_TRACKING+"\",\"mobile_no\":\""+model.getRide_0().getDriver_cellphone()+"\"}";
            webSocket.sendText(message);
            Log.d(TAG,"unSubScribe() returned: " + message);
        }
    }
    /**
     * Proximity is keyed by the logged-in user's own cellphone rather than a driver's, and it is
     * sent every time because no record is checked.
     */
    private void unSubProximity(ShipmentModel model){
        String message = "{\"type\":\""+UNSUBSCRIPTION_PROXIMITY+"\",\"mobile_no\":\""+ UserInstance.getUser(this).getCellphone_no()+"\"}";
        webSocket.sendText(message);
        Log.d(TAG,"unSubScribe() returned: " + message);
    }

    /**
     * Sends the realtime subscription only the first time a tracking code is seen on this
     * connection.
     */
    private void subTracking(ShipmentModel model){
        if(!isSubscribedTracking(model)){
            subscribeTracking(model);
            String message = "{\"type\":\""+SUBSCRIPTION_TRACKING+"\",\"mobile_no\":\""+model.getRide_0().getDriver_cellphone()+"\"}";
            webSocket.sendText(message);
            Log.d(TAG,"subScribe() returned: " + message);
        }
    }
    /**
     * Adds the model's lat and lng as quoted strings after the user's cellphone; no record is
     * kept, so repeated requests are all sent.
     */
    private void subProximity(ShipmentModel model){
        String message = "{\"type\":\""+SUBSCRIPTION_PROXIMITY+"\",\"mobile_no\":\""+ UserInstance.getUser(this).getCellphone_no() +"\",\"lat\":\""+model.getLat()+"\",\"lng\":\""+model.getLng()+"\"}";
        webSocket.sendText(message);
        Log.d(TAG,"subScribe() returned: " + message);
    }
    /**
     * Sends the order subscription only when the tracking code is not already in list_normal.
     */
    private void subNormal(ShipmentModel model){
        if(!isSubscribedNormal(model)){
            subscribeNormal(model);
            String message = "{\"type\":\""+SUBSCRIPTION_NORMAL+"\",\"mobile_no\":\""+model.getRide_0().getDriver_cellphone()+"\"}";
            webSocket.sendText(message);
            Log.d(TAG,"subScribe() returned: " + message);
        }
    }

    private void connect(final Intent intent){
        // Both flags gate a new attempt, so calls made while connecting or connected create no
        // second socket; a request made while connecting waits for onConnected. Each real attempt
        // builds a fresh socket whose listener captures this call's intent.
        if(isTrying && intent != null && intent.getAction() != null){
            // The action is queued only while an attempt is in flight. Once connected,
            // onStartCommand calls subscription directly, and connect(null) from run() does
            // nothing.
            waiting.add(intent.getAction());
        }
        if(!isTrying && !isAvailable){
            isTrying = true;
            WebSocketFactory factory = new WebSocketFactory();
            try {
                Log.d("TEST_URL", "connect() returned: " + Attributes.SOCKET_URL);
                URI uri = URI.create(Attributes.SOCKET_URL);
                // createSocket can throw IOException; the catch below resets isTrying so the next
                // run() tick tries again.
                webSocket = factory.createSocket(uri);
                webSocket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
                        super.onStateChanged(websocket, newState);
                        Log.d(TAG,"onStateChanged() returned: " + newState.name());
                    }
                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        super.onConnected(websocket, headers);
                        // The flags change before the replay, so from here on new start requests
                        // go straight to subscription instead of the queue.
                        isTrying = false;
                        isAvailable = true;
                        // The intent given to this connect() is replayed, then the requests that came
                        // while connecting. Retries from run() pass null, so a reconnect restores no
                        // earlier subscription by itself.
                        if(intent!=null){
                            if(intent.getAction()!=null){
                                subscription(intent.getAction());
                            }
                        }
                        // Drains the queue until poll returns null. Because subscription is
                        // synchronized, these sends do not interleave with direct calls.
                        for(String request; (request = waiting.poll()) != null; ){
                            subscription(request);
                        }
                    }
                    @Override
                    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                        super.onConnectError(websocket, exception);
                        if(exception!=null){
                            Log.d(TAG,"onConnectError() returned: " + exception.getMessage());
                        }
                        // A failed attempt reports its exception and no close frames.
                        notAvailable(exception,null,null,false);
                    }
                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                        Log.d(TAG,"onDisconnected() returned: ");
                        // A dropped connection reports both close frames and who closed it, with
                        // no exception.
                        notAvailable(null,serverCloseFrame,clientCloseFrame,closedByServer);
                    }
                    @Override
                    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
                        super.onSendError(websocket, cause, frame);
                        Log.d(TAG,"onSendError() returned: " + cause.getMessage());
                    }
                    @Override
                    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
                        super.onUnexpectedError(websocket, cause);
                        Log.d(TAG,"onUnexpectedError() returned: " + cause.getMessage());
                    }
                    @Override
                    public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
                        super.handleCallbackError(websocket, cause);
                        Log.d(TAG,"handleCallbackError() returned: " + cause.getMessage());
                    }
                    @Override
                    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                        super.onError(websocket, cause);
                        Log.d(TAG,"onError() returned: " + cause.getMessage());
                    }
                    @Override
                    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
                        super.onMessageError(websocket, cause, frames);
                        Log.d(TAG,"onMessageError() returned: " + cause.getMessage());
                    }
                    @Override
                    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
                        super.onMessageDecompressionError(websocket, cause, compressed);
                        Log.d(TAG,"onMessageDecompressionError() returned: " + cause.getMessage());
                    }
                    @Override
                    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
                        super.onTextMessageError(websocket, cause, data);
                        Log.d(TAG,"onTextMessageError() returned: " + cause.getMessage());
                    }
                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception {
                        super.onTextMessage(websocket, text);
                        Log.d(TAG,"onTextMessage: " + text);
                        // Runs on the socket's thread, so the broadcasts and the REST ack below
                        // start from there.
                        handleMessage(text);
                    }
                });
                if(UserInstance.getUser(this) != null) {
                    // The user's token goes in a Cookie header. connectAsynchronously returns at
                    // once, and the outcome arrives through onConnected or onConnectError.
                    webSocket.addHeader("Cookie", "user_token=" + UserInstance.getUser(SocketService.this).getToken());
                    webSocket.connectAsynchronously();
                }
            } catch (IOException e) {
                e.printStackTrace();
                isTrying = false;
            }
        }
    }

    /**
     * Clearing both flags lets the next run() tick start a new attempt. It is called on connect
     * failure and on every disconnect. The records of subscriptions go too, since a new connection
     * holds none, so a shipment asked for again is subscribed on it.
     */
    private synchronized void notAvailable(WebSocketException exception, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer){
        isTrying = false;
        isAvailable = false;
        list_normal.clear();
        list_tracking.clear();
        LogUtils.report(this,exception,serverCloseFrame,clientCloseFrame,closedByServer);
    }

    /**
     * A parse failure or a null model drops the message. Each broadcast carries the whole raw
     * text, not the parsed model, so receivers parse it again. Unknown types broadcast nothing but
     * still reach checkModel.
     */
    private void handleMessage(String data) {
        if(data!=null){
            SocketModel model = null;
            try{
                model = new Gson().fromJson(data,SocketModel.class);
                if(model == null){
                    return;
                }
            }
            catch (Exception e){
                e.printStackTrace();
                return;
            }

            Log.d(TAG,"handleMessage() returned: " + model.getType());

            Intent intent = null;
            switch (model.getType()){
                case "notification":
                    // Notifications are handed to TaskHandler with a null first argument and the
                    // model's data.
                    TaskHandler.handle(null,this,model.getData());
                    break;
                case "driver-location":
                    Log.d("UPDATE_FROM_DRIVER", "updateModel() returned: " + data);

                    intent = new Intent(INTENT_LOCATION_NORMAL);
                    intent.putExtra(INTENT_LOCATION_NORMAL,data);
                    // LocalBroadcastManager delivers only to receivers registered inside this
                    // app's process.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "driver-location-realtime":
                    intent = new Intent(INTENT_LOCATION_TRACKING);
                    intent.putExtra(INTENT_LOCATION_TRACKING,data);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                case "user-proximity-data":
                    intent = new Intent(INTENT_LOCATION_PROXIMITY);
                    Log.d(TAG,"handleMessage() returned: " + data);
                    intent.putExtra(INTENT_LOCATION_PROXIMITY,data);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
            }

            // Called after the switch for every parsed message, so any type can request an ack.
            checkModel(model);
        }
    }

    /**
     * An ack is sent only when both an n_id is present and the ack flag is true.
     */
    private void checkModel(SocketModel model){
        if(model.getN_id()!=null){
            if(model.isAck()){
                sendAck(model.getN_id());
            }
        }
    }

    /**
     * All three callbacks are empty, so the ack's result is ignored and a failed ack is not
     * retried.
     */
    private void sendAck(String id){
        new Rest(this).sendAck(id, new RestInterface() {
            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onInternet() {

            }
        });
    }


    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory() returned: ");
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() returned: ");
    }

    @Override
    public boolean stopService(Intent name) {
        Log.d(TAG, "stopService() returned: ");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() returned: ");
        // A service stopped by stopService ends its retry loop and socket here, as onTaskRemoved
        // does.
        handler.removeCallbacks(this);
        if(webSocket!=null){
            // A close frame is requested and the reference dropped; the next connect that passes
            // the flag check builds a new socket.
            webSocket.sendClose();
            webSocket=null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() returned: ");
        return super.onUnbind(intent);
    }

    /**
     * Returning null means clients cannot bind; the service is driven only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() returned: ");
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the user removes the app's task; it stops the loop and the socket, then
        // stops the service.
        Log.d(TAG,"onTaskRemoved()");

        if(handler!=null){
            handler.removeCallbacks(this);
        }
        if(webSocket!=null){
            webSocket.sendClose();
            webSocket=null;
        }
        // stopSelf leads to onDestroy, which removes callbacks again but finds webSocket already
        // null, so no second close is sent.
        stopSelf();
    }

    /**
     * True only when ride_0, its driver cellphone and its status are all present and the status is
     * none of the four listed values. For example, "registered" gives false, and any other
     * non-null status gives true.
     */
    public static boolean checkModelNormal(ShipmentModel model){
        boolean result = false;
        if(model != null && model.getRide_0() != null && model.getRide_0().getDriver_cellphone()!= null){
            if(model.getRide_0().getStatus()!= null){
                if(!(model.getRide_0().getStatus().equals("registered") || model.getRide_0().getStatus().equals("delivered") || model.getRide_0().getStatus().equals("notfound") || model.getRide_0().getStatus().equals("cancelled"))){
                    result = true;
                }
            }
        }
        return result;
    }
    /**
     * The same test as checkModelNormal, written across several lines.
     */
    public static boolean checkModelLocation(ShipmentModel model){
        boolean result = false;
        if(model != null
                && model.getRide_0() != null
                && model.getRide_0().getDriver_cellphone()!= null){
            if(model.getRide_0().getStatus()!= null){
                if(!(model.getRide_0().getStatus().equals("registered")
                        || model.getRide_0().getStatus().equals("delivered")
                        || model.getRide_0().getStatus().equals("notfound")
                        || model.getRide_0().getStatus().equals("cancelled"))){
                    result = true;
                }
            }
        }
        return result;
    }
    /**
     * Accepts every model, null included.
     */
    public static boolean checkModelProximity(ShipmentModel model){
        return true;
    }

    // Retries the connection every 5 seconds while the service runs
    @Override
    public void run() {
        // connect(null) starts a new attempt only when neither flag is set, so while connecting or
        // connected the tick does nothing.
        connect(null);
        // Reposting after each call keeps the loop alive until onDestroy or onTaskRemoved removes
        // the callback.
        handler.postDelayed(this,5000);
    }
}
