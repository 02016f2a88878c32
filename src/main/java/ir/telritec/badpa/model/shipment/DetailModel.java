/*
 * Describes one ride as a flat mutable bean that can hold further rides of the same type, so an
 * order with several destinations forms a tree of DetailModel objects. The sender and the receiver
 * each appear twice: once as latitude and longitude strings and once as an AddressModel with its
 * own text and coordinates. The driver fields stay null or zero until a caller fills them. Nothing
 * here keeps the two forms of a point consistent, and nothing links the price to the discount.
 */
package ir.telritec.badpa.model.shipment;

import java.util.ArrayList;

/**
 * One ride of an order (the price enquiry body too): the points, who pays and how, its status,
 * the driver once assigned, the rating, and the sub-rides of a multi-destination order.
 */
public class DetailModel {

    /**
     * tracking_code and status are free strings; no value is checked here, so any text, or null,
     * is accepted.
     */
    private String tracking_code;
    private String status;
    private String service_type;
    private String sender_name;
    private String sender_cellphone;
    /**
     * sender_lat, sender_lng and the receiver pair are strings, unlike the double driver position,
     * so a caller that needs numbers must parse them, and a null or non-numeric value fails there,
     * not here.
     */
    private String sender_lat;
    private String sender_lng;
    /**
     * sender_geo and receiver_geo are separate objects from the string coordinates; setting one
     * never updates the other.
     */
    private AddressListModel.AddressModel sender_geo;
    private String receiver_name;
    private String receiver_cellphone;
    private String receiver_lat;
    private String receiver_lng;
    private AddressListModel.AddressModel receiver_geo;
    /**
     * who_pays and payment_method are unchecked strings; any value, including null, is kept as
     * given.
     */
    private String who_pays;
    private String payment_method;
    private String voucher_code;
    /**
     * price and discount are plain doubles that default to 0.0; nothing subtracts the discount or
     * checks it against the price.
     */
    private double price;
    private double discount;
    private String driver_name;
    private String driver_cellphone;
    private String driver_photo_link;
    private String driver_plate_number;
    private String driver_vehicle_make;
    /**
     * driver_lat and driver_lng read 0.0 until a position is set, so a ride without a driver
     * position reports 0,0.
     */
    private double driver_lat;
    private double driver_lng;
    /**
     * driver_rating is a float while rating is an int; the two fields are unrelated here and
     * neither is range-checked.
     */
    private float driver_rating;
    /**
     * plate exists beside driver_plate_number; the setter of each leaves the other untouched.
     */
    private String plate;
    private int rating;
    /**
     * rides holds child DetailModel objects, and each child may carry its own rides; the field is
     * null until setRides is called, so a caller walking the tree must check for null at every
     * level.
     */
    private ArrayList<DetailModel> rides;

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getService_type() {
        return service_type;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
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

    public AddressListModel.AddressModel getSender_geo() {
        return sender_geo;
    }

    public void setSender_geo(AddressListModel.AddressModel sender_geo) {
        this.sender_geo = sender_geo;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getReceiver_cellphone() {
        return receiver_cellphone;
    }

    public void setReceiver_cellphone(String receiver_cellphone) {
        this.receiver_cellphone = receiver_cellphone;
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

    public AddressListModel.AddressModel getReceiver_geo() {
        return receiver_geo;
    }

    public void setReceiver_geo(AddressListModel.AddressModel receiver_geo) {
        this.receiver_geo = receiver_geo;
    }

    public String getWho_pays() {
        return who_pays;
    }

    public void setWho_pays(String who_pays) {
        this.who_pays = who_pays;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getVoucher_code() {
        return voucher_code;
    }

    public void setVoucher_code(String voucher_code) {
        this.voucher_code = voucher_code;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getDriver_cellphone() {
        return driver_cellphone;
    }

    public void setDriver_cellphone(String driver_cellphone) {
        this.driver_cellphone = driver_cellphone;
    }

    public String getDriver_photo_link() {
        return driver_photo_link;
    }

    public void setDriver_photo_link(String driver_photo_link) {
        this.driver_photo_link = driver_photo_link;
    }

    public String getDriver_plate_number() {
        return driver_plate_number;
    }

    public void setDriver_plate_number(String driver_plate_number) {
        this.driver_plate_number = driver_plate_number;
    }

    public String getDriver_vehicle_make() {
        return driver_vehicle_make;
    }

    public void setDriver_vehicle_make(String driver_vehicle_make) {
        this.driver_vehicle_make = driver_vehicle_make;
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

    public float getDriver_rating() {
        return driver_rating;
    }

    public void setDriver_rating(float driver_rating) {
        this.driver_rating = driver_rating;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Returns the list itself, so adding or removing entries through it changes this ride's
     * children directly.
     */
    public ArrayList<DetailModel> getRides() {
        return rides;
    }

    public void setRides(ArrayList<DetailModel> rides) {
        this.rides = rides;
    }
}
