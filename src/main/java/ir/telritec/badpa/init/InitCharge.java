package ir.telritec.badpa.init;

import android.view.View;

import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.view.ProgressView;

public class InitCharge {
    public ProgressView progressView;
    public double selected_value;
    private ChargeActivity context;
    public InitCharge(ChargeActivity context) { this.context = context; }
    public View getView() { return new View(context); }
    public void show(MoneyModel model) {}
    public void setTextPrice(double price) {}
}
