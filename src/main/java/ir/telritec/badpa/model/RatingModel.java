/*
 * Plain holder pairing a tracking code with an integer rating; the constructor fills both fields,
 * the setters replace them, and the rating is kept exactly as passed.
 */
package ir.telritec.badpa.model;

/**
 * Request body of a driver rating (1 to 5) for an order.
 */
public class RatingModel {

    private String tracking_code;
    private int rating;

    public RatingModel(String tracking_code, int rating) {
        this.tracking_code = tracking_code;
        this.rating = rating;
    }

    public String getTracking_code() {
        return tracking_code;
    }

    public void setTracking_code(String tracking_code) {
        this.tracking_code = tracking_code;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
