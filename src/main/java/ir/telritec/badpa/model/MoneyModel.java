package ir.telritec.badpa.model;

/**
 * Gson model of the balance enquiry answer: the user's credit in toman.
 */
public class MoneyModel {

    private double user_credit;

    public double getUser_credit() {
        return user_credit;
    }

    public void setUser_credit(double user_credit) {
        this.user_credit = user_credit;
    }
}
