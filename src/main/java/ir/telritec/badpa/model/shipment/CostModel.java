/*
 * Holds four independent amounts as mutable doubles: the single-trip price, the two-way price and
 * a discount for each. Nothing here combines them, so the caller works out any net price.
 */
package ir.telritec.badpa.model.shipment;

/**
 * Price enquiry answer for one leg: price and voucher discount, one way and two ways.
 */
public class CostModel {

    /**
     * Each amount reads 0.0 when never set.
     */
    private double price;
    private double discount;
    private double price_two_ways;
    private double discount_two_ways;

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

    public double getPrice_two_ways() {
        return price_two_ways;
    }

    public void setPrice_two_ways(double price_two_ways) {
        this.price_two_ways = price_two_ways;
    }

    public double getDiscount_two_ways() {
        return discount_two_ways;
    }

    public void setDiscount_two_ways(double discount_two_ways) {
        this.discount_two_ways = discount_two_ways;
    }
}
