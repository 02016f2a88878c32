package ir.telritec.badpa.model;

/**
 * Gson model of the call-center details; the key is upper case on the wire.
 */
public class CallCenterModel {

    private String CENTER_PHONE;

    public String getCENTER_PHONE() {
        return CENTER_PHONE;
    }

    public void setCENTER_PHONE(String CENTER_PHONE) {
        this.CENTER_PHONE = CENTER_PHONE;
    }
}
