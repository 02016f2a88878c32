package ir.telritec.badpa.init;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.view.Text;

public class InitRequest {
    public int position;
    public int toolbar_size, demargin, shipment_size;
    public DrawerLayout drawerLayout;
    public InitDrawer drawer;
    public RelativeLayout leftButton;
    public Text title;
    private RequestActivity context;
    private String action;
    public InitRequest(RequestActivity context, String action) { this.context = context; this.action = action; }
    public View getView() { return new View(context); }
    public void setView(int position) { this.position = position; }
    public void setMap() {}
    public void update(int position) {}
    public void setDriverPhoto() {}
    public boolean isPayedFromCredit() { return false; }
}
