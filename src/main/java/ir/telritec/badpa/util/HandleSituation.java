package ir.telritec.badpa.util;

import ir.telritec.badpa.activity.RequestActivity;

public class HandleSituation {
    private RequestActivity context;
    public HandleSituation(RequestActivity context) { this.context = context; }
    public void setLocationIsSelected(int i) {}
}
