/*
 * Groups an order's sender details, its first ride as a DetailModel, two coordinate pairs and the
 * socket subscription settings in one mutable bean. Every field is set and read on its own;
 * nothing here copies the driver position into ride_0 or the reverse.
 */
package ir.telritec.badpa.model.shipment;

/**
 * An order as the request screen holds it: ride_0 is the order itself (its sub-rides are the
 * extra destinations). The subscription fields tell SocketService what to (un)subscribe.
 */
public class ShipmentModel {

    private String tracking_code;
    private String sender_name;
    private String sender_cellphone;
    /**
     * ride_0 is null until setRide_0 is called; the getter returns the same instance, so changes
     * made through it show up in this order.
     */
    private DetailModel ride_0;
    /**
     * lat and lng are separate from driver_lat and driver_lng, and all four read 0.0 when never
     * set.
     */
    private double lat;
    private double lng;
    private double driver_lat;
    private double driver_lng;
    /**
     * subscription_mode is a free string and subscription_value is a boolean that defaults to
     * false, so an unset model carries a null mode with a false value.
     */
    private String subscription_mode;
    private boolean subscription_value;
    /**
     * is_test is an int rather than a boolean, and it reads 0 when never set.
     */
    private int is_test;

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getSender_cellphone() {
        return sender_cellphone;
    }

    public void setSender_cellphone(String sender_cellphone) {
        this.sender_cellphone = sender_cellphone;
    }

    public DetailModel getRide_0() {
        return ride_0;
    }

    public void setRide_0(DetailModel ride_0) {
        this.ride_0 = ride_0;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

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

    public String getSubscription_mode() {
        return subscription_mode;
    }

    public void setSubscription_mode(String subscription_mode) {
        this.subscription_mode = subscription_mode;
    }

    public boolean isSubscription_value() {
        return subscription_value;
    }

    public void setSubscription_value(boolean subscription_value) {
        this.subscription_value = subscription_value;
    }

    public int getIs_test() {
        return is_test;
    }

    public void setIs_test(int is_test) {
        this.is_test = is_test;
    }
}
