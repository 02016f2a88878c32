/*
 * Holds one decoded socket message as a mutable bean; which fields are filled depends on the
 * message, and the rest keep their defaults.
 */
package ir.telritec.badpa.service;

import ir.telritec.badpa.init.panel.LocationModel;

import java.util.ArrayList;
import java.util.Map;

/**
 * A message from the socket: its type, a notification payload, a driver position or the nearby
 * drivers, and n_id/ack when the server wants it acknowledged.
 */
public class SocketModel {

    private String type;
    /**
     * data has the same Map<String, String> shape that TaskHandler.handle takes, and it stays null
     * until it is set.
     */
    private Map<String, String> data;
    private String mobile_no;
    /**
     * lat and lng read 0.0 when unset, which cannot be told apart from a real 0,0 point.
     */
    private double lat;
    private double lng;
    /**
     * locations is null until it is set, so callers must check before iterating.
     */
    private ArrayList<LocationModel> locations;
    private String n_id;
    /**
     * ack defaults to false when it is never set.
     */
    private boolean ack;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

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

    public ArrayList<LocationModel> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<LocationModel> locations) {
        this.locations = locations;
    }

    public String getN_id() {
        return n_id;
    }

    public void setN_id(String n_id) {
        this.n_id = n_id;
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }
}
