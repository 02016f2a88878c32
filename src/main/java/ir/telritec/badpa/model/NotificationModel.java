/*
 * Plain data holder for a notification payload, made of private fields with getters and setters
 * and no logic, so each value comes back exactly as it was stored. The Gson @SerializedName on
 * notification_id shows the class is bound by Gson, which maps every other field to a JSON key of
 * the same name. Most values, including coordinates and amounts, are kept as text. Only the driver
 * coordinates and the driver rating are numeric.
 */
package ir.telritec.badpa.model;

import com.google.gson.annotations.SerializedName;

public class NotificationModel {

    /**
     * Four fixed notification-type strings; nothing inside this class reads them.
     */
    public static final String NOTIF_TYPE_incoming = "incoming_job";
    public static final String NOTIF_TYPE_change = "order_status_change";
    public static final String NOTIF_TYPE_balance = "balance_change";
    public static final String NOTIF_TYPE_TOPUP = "balance_topup";

    /**
     * Order and load details are kept as text exactly as received.
     */
    private String load_detail;
    private String load_type;
    private String order_code;
    private String payment_method;
    /**
     * Sender and receiver coordinates are strings, unlike the double driver coordinates below, so
     * readers must parse them. When the key is absent they stay null rather than 0.
     */
    private String sender_lat;
    private String sender_lng;
    private String sender_mobile_no;
    private String sender_name;
    private String sender_address;
    private String receiver_lat;
    private String receiver_lng;
    private String receiver_mobile_no;
    private String receiver_name;
    private String receiver_address;
    /**
     * Amount kept as text, so any arithmetic needs parsing first.
     */
    private String collectible_amount;

    // driver info
    private String driver_cellphone;
    private String driver_name;
    private String driver_photo_link;
    private String driver_vehicle_make;
    private String driver_plate_number;
    /**
     * Primitive doubles default to 0.0 when the key is absent, so a real 0 cannot be told apart
     * from a missing value.
     */
    private double driver_lat;
    private double driver_lng;

    /**
     * The JSON key contains a hyphen, which is not legal in a Java identifier, so the annotation
     * maps it onto this field.
     */
    @SerializedName("notid-id")
    private String notification_id;

    /**
     * These accessors sit above the field they use; declaration order matters to neither Java nor
     * Gson.
     */
    public float getDriver_rating() {
        return driver_rating;
    }

    public void setDriver_rating(float driver_rating) {
        this.driver_rating = driver_rating;
    }

    /**
     * A primitive float, so it reads 0 when the payload has no rating.
     */
    private float driver_rating;

    /**
     * Both are free text with no fixed set of values checked in this class.
     */
    private String status;
    private String who_pays;

    /**
     * Income and balance figures are strings, and old and new amounts are carried side by side.
     */
    private String driver_income;
    private String old_amount;
    private String new_amount;

    private String service_price;
    private String notif_type;
    /**
     * Pairs with status, giving the earlier value alongside the current one.
     */
    private String old_status;

    /**
     * Two separate string fields for the update time; neither is derived from the other here.
     */
    private String last_updated_ms;
    private String last_updated;

    public String getDriver_cellphone() {
        return driver_cellphone;
    }

    public void setDriver_cellphone(String driver_cellphone) {
        this.driver_cellphone = driver_cellphone;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getDriver_photo_link() {
        return driver_photo_link;
    }

    public void setDriver_photo_link(String driver_photo_link) {
        this.driver_photo_link = driver_photo_link;
    }

    public String getLast_updated() {
        return last_updated;
    }

    public void setLast_updated(String last_updated) {
        this.last_updated = last_updated;
    }

    public String getLast_updated_ms() {
        return last_updated_ms;
    }

    public void setLast_updated_ms(String last_updated_ms) {
        this.last_updated_ms = last_updated_ms;
    }

    public String getLoad_detail() {
        return load_detail;
    }

    public void setLoad_detail(String load_detail) {
        this.load_detail = load_detail;
    }

    public String getLoad_type() {
        return load_type;
    }

    public void setLoad_type(String load_type) {
        this.load_type = load_type;
    }

    public String getNotif_type() {
        return notif_type;
    }

    public void setNotif_type(String notif_type) {
        this.notif_type = notif_type;
    }

    public String getOld_status() {
        return old_status;
    }

    public void setOld_status(String old_status) {
        this.old_status = old_status;
    }

    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }

    public String getReceiver_lat() {
        return receiver_lat;
    }

    public void setReceiver_lat(String receiver_lat) {
        this.receiver_lat = receiver_lat;
    }

    public String getReceiver_lng() {
        return receiver_lng;
    }

    public void setReceiver_lng(String receiver_lng) {
        this.receiver_lng = receiver_lng;
    }

    public String getReceiver_mobile_no() {
        return receiver_mobile_no;
    }

    public void setReceiver_mobile_no(String receiver_mobile_no) {
        this.receiver_mobile_no = receiver_mobile_no;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getSender_lat() {
        return sender_lat;
    }

    public void setSender_lat(String sender_lat) {
        this.sender_lat = sender_lat;
    }

    public String getSender_lng() {
        return sender_lng;
    }

    public void setSender_lng(String sender_lng) {
        this.sender_lng = sender_lng;
    }

    public String getSender_mobile_no() {
        return sender_mobile_no;
    }

    public void setSender_mobile_no(String sender_mobile_no) {
        this.sender_mobile_no = sender_mobile_no;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getService_price() {
        return service_price;
    }

    public void setService_price(String service_price) {
        this.service_price = service_price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getCollectible_amount() {
        return collectible_amount;
    }

    public void setCollectible_amount(String collectible_amount) {
        this.collectible_amount = collectible_amount;
    }

    public String getNew_amount() {
        return new_amount;
    }

    public void setNew_amount(String new_amount) {
        this.new_amount = new_amount;
    }

    public String getOld_amount() {
        return old_amount;
    }

    public void setOld_amount(String old_amount) {
        this.old_amount = old_amount;
    }

    public String getSender_address() {
        return sender_address;
    }

    public void setSender_address(String sender_address) {
        this.sender_address = sender_address;
    }

    public String getReceiver_address() {
        return receiver_address;
    }

    public void setReceiver_address(String receiver_address) {
        this.receiver_address = receiver_address;
    }

    public String getWho_pays() {
        return who_pays;
    }

    public void setWho_pays(String who_pays) {
        this.who_pays = who_pays;
    }

    public String getDriver_income() {
        return driver_income;
    }

    public void setDriver_income(String driver_income) {
        this.driver_income = driver_income;
    }

    /**
     * Holds whatever was read from the "notid-id" key, or null when it was absent.
     */
    public String getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(String notification_id) {
        this.notification_id = notification_id;
    }

    public String getDriver_vehicle_make() {
        return driver_vehicle_make;
    }

    public void setDriver_vehicle_make(String driver_vehicle_make) {
        this.driver_vehicle_make = driver_vehicle_make;
    }

    public String getDriver_plate_number() {
        return driver_plate_number;
    }

    public void setDriver_plate_number(String driver_plate_number) {
        this.driver_plate_number = driver_plate_number;
    }

    /**
     * Returns 0.0 when no coordinate was set, as the field is primitive.
     */
    public double getDriver_lat() {
        return driver_lat;
    }

    public void setDriver_lat(double driver_lat) {
        this.driver_lat = driver_lat;
    }

    public double getDriver_lng() {
        return driver_lng;
    }

    public void setDriver_lng(double driver_lng) {
        this.driver_lng = driver_lng;
    }
}
