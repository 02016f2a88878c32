package ir.telritec.badpa.init.panel;

/**
 * A driver position: a realtime message of the order's driver, or one nearby driver.
 */
public class LocationModel {

    private String mobile_no;
    private double lat;
    private double lng;

    public String getMobile_no() {
        return mobile_no;
    }

    public void setMobile_no(String mobile_no) {
        this.mobile_no = mobile_no;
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
}
