package ir.telritec.badpa.model;

/**
 * Request body that switches an order's payment from cash to credit.
 */
public class CashToCreditModel {

    private String tracking_code;

    public CashToCreditModel(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }
}
