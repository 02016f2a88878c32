package ir.telritec.badpa.activity;

import android.support.v7.app.AppCompatActivity;

public abstract class MapBaseActivity extends AppCompatActivity {
    public MapHelper mapHelper;

    public abstract void setResult();

    public class MapHelper {
        public void updateRiderLocation(ir.telritec.badpa.service.SocketModel model) {}
        public void updateRiderLocation(ir.telritec.badpa.init.panel.LocationModel model) {}
    }
}
