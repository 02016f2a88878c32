/*
 * Carries either an order reference or a profile edit in one mutable holder; each constructor
 * fills only its own group of fields and leaves the rest null, and the setters can fill any field
 * later.
 */
package ir.telritec.badpa.model;

/**
 * Request body naming an order (tracking code, complaint reason) or a profile edit (name, email).
 */
public class UpdateModel {

    private String tracking_code;
    /**
     * No constructor takes order_code, so it stays null until setOrder_code is called; it is
     * separate from tracking_code, and setting one never fills the other.
     */
    private String order_code;
    private String reason;
    private String name;
    private String email;

    public UpdateModel() {
    }

    public UpdateModel(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public UpdateModel(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /**
     * The last known driver position of the order being tracked.
     */
    public class OrderLocation {
        /**
         * OrderLocation is an inner, non-static class, so it can only be built through an
         * UpdateModel instance; lat and lng are fixed at construction because there are no
         * setters.
         */
        private double lat;
        private double lng;

        public OrderLocation(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
