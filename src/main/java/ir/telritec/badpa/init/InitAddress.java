package ir.telritec.badpa.init;

import android.view.View;

import ir.telritec.badpa.activity.AddressActivity;

public class InitAddress {
    public boolean isFaved;
    private AddressActivity context;
    public InitAddress(AddressActivity context, int type, String action, boolean flag) { this.context = context; }
    public View getView() { return new View(context); }
    public void setData() {}
}
