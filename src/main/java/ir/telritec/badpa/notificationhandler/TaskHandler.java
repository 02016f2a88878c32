/*
 * Decodes an incoming key-value payload into a NotificationModel and acts on its notification
 * type. A status change may record a rating, is broadcast locally and is shown as a system
 * notification, while balance and top-up payloads are only broadcast. An unknown or missing type,
 * or a null map, produces nothing. Both broadcasts go through LocalBroadcastManager, so only
 * receivers registered inside this app get them.
 */
package ir.telritec.badpa.notificationhandler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.instance.RateInstance;
import ir.telritec.badpa.model.NotificationModel;

import java.util.Map;

/**
 * Turns a notification payload (NotificationModel keys, string values) into the app's local
 * broadcasts: an order's status change as "REST_O_FCM" plus a system notification that opens the
 * order, a balance change or top-up as "REST_B_FCM" with the new amount.
 */
public class TaskHandler {
    /**
     * The channel id shared by the channel created in notify and every notification builder, so
     * both must use the same value.
     */
    private static final String CHANNEL = "orders";

    /**
     * @param from the push sender, null for payloads that came over the socket
     */
    public static void handle(String from, Context context, Map<String, String> data) {
        if (data == null)
            return;
        // The map is turned into a Gson JSON tree and then read as a NotificationModel, so the
        // keys become model fields without a hand-written parser.
        NotificationModel model = new Gson().fromJson(new Gson().toJsonTree(data), NotificationModel.class);
        if (model.getNotif_type() == null)
            return;
        switch (model.getNotif_type()) {
            case NotificationModel.NOTIF_TYPE_change:
                // Only a positive driver rating is passed to RateInstance; a rating of 0 or below
                // is skipped.
                if (model.getDriver_rating() > 0)
                    RateInstance.setRating(model.getOrder_code(), model.getDriver_rating());
                Intent order = new Intent("REST_O_FCM");
                // Receivers read this array by position: 0 is the order code, 1 the status, 2 to 4
                // the driver's name, phone and photo link, 5 and 6 the driver's latitude and
                // longitude as text (35.7 becomes "35.7"), 7 the plate and 8 the vehicle make, so
                // this order must not change.
                order.putExtra("DATA_", new String[]{model.getOrder_code(), model.getStatus(), model.getDriver_name(),
                        model.getDriver_cellphone(), model.getDriver_photo_link(), String.valueOf(model.getDriver_lat()),
                        String.valueOf(model.getDriver_lng()), model.getDriver_plate_number(), model.getDriver_vehicle_make()});
                LocalBroadcastManager.getInstance(context).sendBroadcast(order);
                // The notification is posted after the broadcast, so open screens have already
                // been told even if posting the notification throws.
                notify(context, model);
                break;
            case NotificationModel.NOTIF_TYPE_balance:
            case NotificationModel.NOTIF_TYPE_TOPUP:
                Intent balance = new Intent("REST_B_FCM");
                balance.putExtra("DATA_", model.getNew_amount());
                LocalBroadcastManager.getInstance(context).sendBroadcast(balance);
                break;
        }
    }

    private static void notify(Context context, NotificationModel model) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward; creating a channel that already exists
        // changes nothing, so doing it on every notification has no further effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "سفارش ها", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra("TAG_ORDER", model.getOrder_code());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code and the notification id both come from the order code's hash, so a
        // later status of the same order replaces its earlier notification and, through
        // FLAG_UPDATE_CURRENT, its pending intent; a null order code uses 0 for both.
        PendingIntent pending = PendingIntent.getActivity(context, model.getOrder_code() == null ? 0 : model.getOrder_code().hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("سفارش " + model.getOrder_code())
                .setContentText(statusText(model.getStatus()))
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(model.getOrder_code() == null ? 0 : model.getOrder_code().hashCode(), builder.build());
    }

    private static String statusText(String status) {
        // A null status gives empty text, and a status not listed below is shown as it arrived.
        if (status == null)
            return "";
        switch (status) {
            case "assigned":
                return "راننده برای سفارش شما پیدا شد.";
            case "arrived_sender":
                return "راننده در مبدأ است.";
            case "pickedup":
                return "بسته تحویل راننده شد.";
            case "delivered":
                return "سفارش تحویل داده شد.";
            case "cancelled":
                return "سفارش لغو شد.";
            case "notfound":
                return "راننده ای پیدا نشد.";
            default:
                return status;
        }
    }
}
