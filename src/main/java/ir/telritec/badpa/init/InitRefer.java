package ir.telritec.badpa.init;

import android.view.View;

import ir.telritec.badpa.activity.ReferActivity;

public class InitRefer {
    private ReferActivity context;
    public InitRefer(ReferActivity context) { this.context = context; }
    public View getView() { return new View(context); }
}
