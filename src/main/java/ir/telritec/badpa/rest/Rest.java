/*
 * Sends the app's JSON requests to its backend and hands each reply to a RestInterface callback.
 * Each public endpoint method builds a URL from Attributes.BASE_URL, usually serializes a model
 * with Gson, and calls connect. connect checks connectivity, builds a client through getClient,
 * appends a random request_id and dispatches on the Api's HTTP method. getClient sets timeouts by
 * method and adds the APIToken header, plus USERToken when a stored user has a token, a user agent
 * from getAgent and a trust store from addSSL. A reply body goes as text to onResponse, a failure
 * is reported through LogUtils and its body goes to onError, and with no network only onInternet
 * is called.
 */
package ir.telritec.badpa.rest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.CashToCreditModel;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.RatingModel;
import ir.telritec.badpa.model.UpdateModel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.model.user.TokenModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.util.LogUtils;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.Utils;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.UUID;

/**
 * Every request method here needs the Context given at construction, for resources, package info,
 * the stored user and the connectivity service.
 */
public class Rest {

    public static final String TAG = "REST_USER";
    /** The app's API token, sent as the APIToken header and carried by UserModel. */
    public static final String API_TOKEN = "YOUR_API_TOKEN";
    /**
     * Used by the instance methods and passed into the static helpers, since those take the
     * Context as an argument.
     */
    private Context context;

    public Rest(Context context){
        this.context = context;
    }

    //*************************************************************************************************
    //*************************************************************************************************
    //**************************    REST   ************************************************************
    //*************************************************************************************************
    //*************************************************************************************************


    /**
     * Builds the client for a request: timeouts, headers,
     * user agent and SSL trust store.
     */
    private AsyncHttpClient getClient(Api api){
        AsyncHttpClient client;

        //initializing AsyncHttpClient
        if (api != Api.ACK){
            client = new AsyncHttpClient();
        }else{
            client = new SyncHttpClient();
        }

        //set timeout
        if (api.getMethod() == Method.GET){
            client.setTimeout(5000);
            client.setMaxRetriesAndTimeout(2, 5000);
        }else{
            client.setTimeout(15000);
            client.setMaxRetriesAndTimeout(0, 15000);
        }

        //add api token and user_token to header
        client.addHeader("APIToken", API_TOKEN);
        // The user token header is added only when a user is stored and has a token, so signup,
        // login and SMS verification before that point carry just the API token.
        UserModel user = UserInstance.getUser(context);
        if (user != null && user.getToken() != null)
            client.addHeader("USERToken", user.getToken());

        //set User-Agent by calling getAgent()
        try{
            client.setUserAgent(getAgent(context, api));
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.log("UNABLE_getUserAgent", e.getMessage(), context);

        }

        //add ssl handshake
        addSSL(client);
        return client;
    }


    /**
     * @param user which will add system properties including build version,
     *             unique id, user_token or versionCode, versionName,
     *             android package name, unid id
     */
    private void setAgent(UserModel user){
        // Fills the user's AgentModel with versionCode as text, versionName, the Play Services
        // version (null if lookup failed), package name, the http.agent property, ANDROID_ID and
        // the token from Utils.getToken. signUser, logUser and versioning call it before
        // serializing, so these values travel in the JSON body as well as in the header.
        UserModel.AgentModel agentModel = user.new AgentModel(
                String.valueOf(getVersion(context)),
                getVersionName(context),
                getPlayServicesVersion(context),
                context.getPackageName(),
                System.getProperty("http.agent"),
                getUniqueId(context),
                Utils.getToken(context)
        );
        user.setAgent(agentModel);
    }

    /**
     * @param context for getting version of app get build of app
     * @param api the API is in progress
     * @return System properties including build version,
     *         unique id, user_token or versionCode, versionName,
     *         android package name
     */
    public static String getAgent(Context context, Api api){
        // Builds the User-Agent text. With versionCode 42, versionName 1.2 and package a.b, the
        // base part is the http.agent property followed by "(versionCode(42); versionName(1.2);
        // packageName(a.b))". When device fields are added, they follow as "(notif_id(...)", ";
        // play_services(...)" and "; unique_id(...))", each only when its value is non-null.
        StringBuilder agent = new StringBuilder();
        try{
            String versionName = getVersionName(context);

            //added packageName build (version) in user_agent
            agent.append(System.getProperty("http.agent"))
                    .append("(versionCode(").append(getVersion(context)).append(")")
                    .append("; ")
                    .append("versionName(").append(versionName).append(")")
                    .append("; ")
                    .append("packageName(").append(context.getPackageName()).append("))");


            //set in agent token
            UserModel user = UserInstance.getUser(context);
            // Device identifiers are appended only when no user is stored or when the call is the
            // VERSIONING handshake; otherwise the agent holds only the build details.
            if (user == null || api == Api.VERSIONING){
                String token = Utils.getToken(context);
                if (token != null)
                    agent.append("(notif_id(").append(token).append(")");

                String play = getPlayServicesVersion(context);
                if (play != null)
                    agent.append("; ")
                            .append("play_services(").append(play).append(")");

                String uId = getUniqueId(context);
                if (uId != null)
                    agent.append("; ")
                            .append("unique_id(").append(uId).append("))");

            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.log("UNABLE_getUserAgent", e.getMessage(), context);

        }
        return agent.toString();
    }


    /**
     * @param client implemented to connect to ssl handshake
     */
    private void addSSL(AsyncHttpClient client){
        try {
            // Loads a BKS trust store from the raw cert resource and builds a socket factory from
            // it with strict hostname checks, so server certificates are validated against that
            // store. The finally block closes the resource stream whether or not loading
            // succeeded.
            KeyStore localTrustStore =
                    KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(R.raw.cert);
            try {
                localTrustStore.load(in, "atleastsix".toCharArray());
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (in != null){
                    try {
                        in.close();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory socketFactory
                    = new cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory(localTrustStore);
            socketFactory.setHostnameVerifier(MySSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            client.setSSLSocketFactory(socketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * @param context for getting connectivity service
     * @return true when currently connected to network
     */
    static boolean isConnected(Context context){
        // Returns true only when an active network exists and reports itself connected; no active
        // network gives null info and therefore false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork =  cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());

    }

    /**
     * Entry point for all connections
     * @param api the path we are trying to connect to
     * @param url url of api path
     * @param request entity of request in JSON
     * @param restInterface listener of connections
     */
    private void connect(final Api api, String url, final String request, final RestInterface restInterface){

        //check to seen is internet connected actually
        if (!isConnected(context)){
            restInterface.onInternet();

        }else{

            //get client
            AsyncHttpClient client = getClient(api);

            //make the request entity
            ByteArrayEntity entity = null;
            // A null request gives a null entity, so the call is sent without a body; an encoding
            // failure also leaves the entity null.
            if (request != null) {
                try {
                    entity = new ByteArrayEntity(request.getBytes("UTF-8"));
                    entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A new id is made on each call. It is placed in the URL and also passed to the
            // failure report, so a report carries the same id as the request.
            String uuid = UUID.randomUUID().toString();
            url = appendRequestId(url, uuid);
            // url is reassigned above, so it is not effectively final; this copy lets the
            // anonymous handler capture it.
            String finalUrl = url;
            // Both callbacks only convert the body and forward it, so each request leads to
            // exactly one of onResponse or onError.
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    logResponse(responseBody, finalUrl, restInterface);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    logError(statusCode, error, responseBody, context, restInterface, request, finalUrl, uuid);
                }
            };

            //start request
            switch (api.getMethod()){
                case GET:
                    client.get(context, url, entity, "application/json", responseHandler);
                    break;

                case PUT:
                    client.put(context, url, entity, "application/json", responseHandler);
                    break;

                case POST:
                    client.post(context, url, entity, "application/json", responseHandler);
                    break;

                case DELETE:
                    client.delete(context, url, entity, "application/json", responseHandler);
                    break;
            }

            // For asynchronous clients this logs before any reply arrives; for the synchronous ACK
            // client it logs after the handler has already run.
            Log.d(TAG, "(connect)  " + url + "   " + request);

        }
    }

    /**
     * Ensures a slash before the query. For example, "api/teez/order/AB1/" becomes
     * "api/teez/order/AB1/?request_id=<uuid>" and "api/teez/user_login" becomes
     * "api/teez/user_login/?request_id=<uuid>".
     */
    private static String appendRequestId(String url, String uuid){
        if (url.endsWith("/")){
            return url + "?request_id=" + uuid;
        }else{
            return url + "/?request_id=" + uuid;
        }
    }


    /**
     * For gathering user info when first registering
     * @param user model with user info
     * @param restInterface listener of request
     */
    public void signUser(UserModel user, RestInterface restInterface){
        // setAgent modifies the caller's user object, so the agent stays set on it after this
        // call.
        String url = Attributes.BASE_URL + "api/teez/user_signup";
        setAgent(user);
        connect(Api.SIGN_UP, url, new Gson().toJson(user), restInterface);
    }

    /**
     * For logging the user in
     * @param user model with user info
     * @param restInterface listener of request
     */
    public void logUser(UserModel user, RestInterface restInterface){
        String url = Attributes.BASE_URL + "api/teez/user_login";
        setAgent(user);
        connect(Api.LOG_IN, url, new Gson().toJson(user), restInterface);
    }

    /**
     * For authentication of user with sms code
     * @param user model with user info
     * @param restInterface listener of request
     * @param sms code from sms
     */
    public void smsVerify(UserModel user, RestInterface restInterface, String sms){
        // Stores the SMS code on the caller's user before the whole user is serialized as the
        // body.
        user.setSms_code(sms);
        String url = Attributes.BASE_URL + "api/teez/sms_verify";
        connect(Api.VERIFY, url, new Gson().toJson(user), restInterface);
    }

    public void refreshToken(String oldToken, String newToken, UserModel user, RestInterface restInterface){
        String url = Attributes.BASE_URL + "api/teez/token_update";
        // The body holds only the old and new tokens; identity comes from the headers that
        // getClient adds.
        connect(Api.TOKEN, url, new Gson().toJson(new TokenModel(oldToken, newToken)), restInterface);
    }

    public void getHistory(UserModel user, RestInterface restInterface){
        String url = Attributes.BASE_URL + "api/teez/user_history";
        // The body carries only the app's versionCode, or 0 if that lookup failed.
        connect(Api.HISTORY, url, new Gson().toJson(new HistoryModel(getVersion(context))), restInterface);
    }

    public void getCost(String code, UserModel user, DetailModel detail, RestInterface restInterface){
        String url = Attributes.BASE_URL + "api/teez/price_enquiry";
        // A new DetailModel is built so that only the voucher code, receiver phone and both
        // coordinate pairs are sent, whatever else the given detail holds.
        DetailModel detailModel = new DetailModel();
        detailModel.setVoucher_code(code);
        detailModel.setReceiver_cellphone(detail.getReceiver_cellphone());
        detailModel.setSender_lat(detail.getSender_lat());
        detailModel.setSender_lng(detail.getSender_lng());
        detailModel.setReceiver_lat(detail.getReceiver_lat());
        detailModel.setReceiver_lng(detail.getReceiver_lng());
        String request = new Gson().toJson(detailModel);
        Log.d("Price Enquiry ",request);
        connect(Api.PRICE, url, request, restInterface);
    }

    public void getAddresses(UserModel user, RestInterface restInterface, boolean isFaved){
        String url;
        // When isFaved is false the request is a POST to user_addresses with a version body; when
        // it is true it is a body-less GET of the bookmarks list.
        if (!isFaved){
            url = Attributes.BASE_URL + "api/teez/user_addresses";
        }else{
            url = Attributes.BASE_URL + "api/teez/user/bookmarks/";
        }
        if (!isFaved)
            connect(Api.ADDRESS_LIST_POST, url, new Gson().toJson(new HistoryModel(getVersion(context))), restInterface);
        else
            connect(Api.ADDRESS_LIST_GET, url, null, restInterface);
    }

    public void addRequest(ShipmentModel shipmentModel, UserModel user, RestInterface restInterface){
        String url = Attributes.BASE_URL + "api/teez/ride_request";
        // A Gson round trip gives a separate copy, so setBaseRide and the test flag change only
        // the fields Gson carries into the copy and leave the caller's shipmentModel as it was.
        ShipmentModel request = new Gson().fromJson(new Gson().toJson(shipmentModel), ShipmentModel.class);
        MultipleUtil.setBaseRide(request);
        // When the launch test flag is set, the ride is marked with is_test 1.
        if (LaunchActivity.IS_TEST)
            request.setIs_test(1);

        connect(Api.REQUEST, url, new Gson().toJson(request), restInterface);
    }

    public void updateShipment(UserModel user, RestInterface restInterface, String tracking_code){
        String url = Attributes.BASE_URL + "api/teez/order_loc_request";
        connect(Api.UPDATE, url, new Gson().toJson(new UpdateModel(tracking_code)), restInterface);

    }

    public void cancelRide(UserModel user, RestInterface restInterface, String tracking_code){
        String url = Attributes.BASE_URL + "api/teez/cancel_order";
        connect(Api.CANCEL, url, new Gson().toJson(new UpdateModel(tracking_code)), restInterface);
    }

    public void complaint(String code, UserModel user,
                          RestInterface restInterface, String tracking_code){
        String url = Attributes.BASE_URL + "api/teez/order_complaint";
        // The tracking code fills both the tracking field given to the constructor and order_code,
        // while the code parameter goes in as the reason.
        UpdateModel request = new UpdateModel(tracking_code);
        request.setOrder_code(tracking_code);
        request.setReason(code);
        connect(Api.COMPLAINT, url, new Gson().toJson(request), restInterface);
    }

    public void updateUser(UserModel user, RestInterface restInterface,
                           String cell_phone, String name, String email){
        String url = Attributes.BASE_URL + "api/teez/user_profile_edit";
        // The body holds only name and email from the parameters; cell_phone is not placed in it.
        connect(Api.USER, url, new Gson().toJson(new UpdateModel(name, email)), restInterface);

    }

    public void getCash(UserModel user, RestInterface restInterface){
        String url = Attributes.BASE_URL + "api/teez/balance_enquiry";
        // Both balance and call-center lookups send no body, so the server relies on the headers
        // alone.
        connect(Api.CASH, url, null, restInterface);
    }

    public void getCallCenter(UserModel user, RestInterface restInterface){
        String url = Attributes.BASE_URL + "api/teez/center_details";
        connect(Api.CALL_CENTER, url, null, restInterface);
    }

    public void versioning(UserModel user, RestInterface restInterface) {
        String url = Attributes.BASE_URL + "api/teez/handshake";
        // Sets the version and agent on the caller's user before sending it. Api.VERSIONING also
        // makes getAgent append device identifiers to the header even when a user is stored.
        user.setVersion(getVersion(context));
        setAgent(user);

        connect(Api.VERSIONING, url, new Gson().toJson(user), restInterface);

    }

    public void sendRating(UserModel user, int rating,
                           String tracking_code, RestInterface restInterface) {

        String url = Attributes.BASE_URL + "api/teez/rating";
        connect(Api.RATE, url, new Gson().toJson(new RatingModel(tracking_code, rating)), restInterface);
    }

    public void getOrder(UserModel user, RestInterface restInterface, String tracking_code) {
        // The tracking code sits in the path with a trailing slash, so appendRequestId adds
        // "?request_id=" directly after it.
        String url = Attributes.BASE_URL + "api/teez/order/" + tracking_code + "/";
        connect(Api.ORDER, url, null, restInterface);
    }
    public void cashToCredit(UserModel user, String tracking_code, RestInterface restInterface) {
        String url = Attributes.BASE_URL + "api/teez/order/change-payment";
        connect(Api.TO_CREDIT, url, new Gson().toJson(new CashToCreditModel(tracking_code)), restInterface);
    }

    public void getSignature(String code, RestInterface restInterface){
        // This path has no trailing slash, so appendRequestId inserts "/?request_id=".
        String url = Attributes.BASE_URL + "api/teez/order/" + code + "/upload-signature-picture";
        connect(Api.SIGNATURE, url, null, restInterface);
    }

    public void addAddress(UserModel user, AddressListModel.AddressModel address,
                           RestInterface restInterface, boolean isUpdate){
        String url;
        // An update is a PUT to the bookmark's own path built from address.getId(); a new address
        // is a POST to the collection path. Both send the whole address as JSON.
        if (isUpdate)
            url = Attributes.BASE_URL + "api/teez/user/bookmarks/" + address.getId() + "/";
        else
            url = Attributes.BASE_URL + "api/teez/user/bookmarks/";

        if (isUpdate)
            connect(Api.ADDRESS_PUT, url, new Gson().toJson(address), restInterface);
        else
            connect(Api.ADDRESS_POST, url, new Gson().toJson(address), restInterface);
    }

    public void sendAck(String id, RestInterface restInterface){
        UserModel user = UserInstance.getUser(context);
        // Without a stored user and token nothing is sent and no callback is called. Otherwise the
        // id and the user token go into the path, and the request runs on the synchronous client.
        if (user != null && user.getToken() != null){
            String url = Attributes.BASE_URL + "analytics/ws/" + id + "/" + user.getToken();
            connect(Api.ACK, url, null, restInterface);
        }
    }

    /**
     * Handles all errors in the network request.
     * @param statusCode error code
     * @param error cause of error
     */
    private static void logError(
            int statusCode,
            Throwable error,
            byte[] responseBody,
            Context context,
            RestInterface restInterface,
            String request,
            String url,
            String uuid){

        //report error
        LogUtils.report(context, statusCode, error, responseBody, request, url, uuid);

        //log on logcat
        String body = null;
        // The report is sent before anything else. The body is decoded with the platform default
        // charset, and onError receives null when the server sent no body.
        if (responseBody != null && responseBody.length > 0){
            try{
                body = new String(responseBody);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        Log.d(TAG, "(error)  " + url + "   " + body);
        // The throwable's message is logged separately because the body is often empty on timeouts
        // and connection failures.
        if (error != null)
            Log.d(TAG, "(error)  " + url + "   " + error.getMessage());

        //handle error
        restInterface.onError(body);
    }

    /**
     * Decodes the body as logError does and passes null to onResponse when the reply is empty.
     */
    private void logResponse(byte[] responseBody, String url, RestInterface restInterface){
        String logResponse = null;
        if (responseBody != null && responseBody.length > 0){
            try{
                logResponse = new String(responseBody);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        Log.d(TAG, "(success)  " + url + "   " + logResponse);
        restInterface.onResponse(logResponse);
    }



    //*************************************************************************************************
    //*************************************************************************************************
    //**************************    SOFTWARE INFO    ************************************************************
    //*************************************************************************************************
    //*************************************************************************************************


    /**
     * @param context for getting version of app
     * @return versionCode of app
     */
    private static int getVersion(Context context){
        // Returns 0 if the package lookup fails; that 0 then goes into HistoryModel bodies,
        // versioning and the agent text.
        int v = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            v = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrash.report(e.getCause());
            e.printStackTrace();
        }
        return v;
    }


    /**
     * @param context for getting version of app
     * @return versionName of app
     */
    private static String getVersionName(Context context){
        // Falls back to "not available" when the lookup fails, so getAgent always has text to
        // show.
        String versionName = "not available";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrash.report(e.getCause());
            e.printStackTrace();
        }
        return versionName;
    }



    /**
     * @param context for getting unique_id of device
     * @return unique_id of device
     */
    private static String getUniqueId(Context context){
        // Settings.Secure.getString can return null, which is why getAgent checks the result
        // before appending it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * @param context for getting Google Play Services version
     * @return google Play Services version in app
     */
    private static String getPlayServicesVersion(Context context){
        // Returns null when the Play Services package is not found; the failure is reported to
        // FirebaseCrash, and getAgent then leaves out the play_services part.
        String gms = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            gms = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrash.report(e.getCause());
            e.printStackTrace();
        }
        return gms;
    }


    /**
     * getClient splits timeouts on GET versus the other three values, and connect maps each value
     * to the matching client call.
     */
    enum Method{
        GET,
        POST,
        PUT,
        DELETE
    }
}
