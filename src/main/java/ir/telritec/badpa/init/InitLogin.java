package ir.telritec.badpa.init;

import android.view.View;

import ir.telritec.badpa.activity.LoginActivity;
import ir.telritec.badpa.view.ProgressView;

public class InitLogin {
    public ProgressView progressView;
    public String current_step = "";
    private LoginActivity context;
    public InitLogin(LoginActivity context) { this.context = context; }
    public View getView() { return new View(context); }
    public void setView(String step) { current_step = step; }
}
