package ir.telritec.badpa.init;

import android.view.View;

import ir.telritec.badpa.activity.PreLoginActivity;

public class InitPreLogin {
    private PreLoginActivity context;
    public InitPreLogin(PreLoginActivity context) { this.context = context; }
    public View getView() { return new View(context); }
}
