package ir.telritec.badpa.activity;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ir.telritec.badpa.init.panel.LocationModel;
import ir.telritec.badpa.service.SocketModel;

import java.util.ArrayList;

/**
 * The map under the request screen: one map view made on first use, the drivers drawn on it, and
 * its camera callbacks passed on to the panel of the current step (cameraCallBack, null when the
 * step does not follow the camera).
 */
public abstract class MapBaseActivity extends AppCompatActivity implements MapView.OnCameraMoveListener, MapView.OnCameraIdleListener {

    public MapHelper mapHelper = new MapHelper();
    public RequestActivity.CameraCallBack cameraCallBack;
    private MapView mapView;

    public abstract void setResult();

    public MapView getMapView() {
        if (mapView == null) {
            mapView = new MapView(this);
            mapView.getMap().setOnCameraMoveListener(this);
            mapView.getMap().setOnCameraIdleListener(this);
        }
        return mapView;
    }

    public MapView.Map getMap() {
        return getMapView().getMap();
    }

    @Override
    public void onCameraMove() {
        if (cameraCallBack != null)
            cameraCallBack.onCameraMove();
    }

    @Override
    public void onCameraIdle() {
        if (cameraCallBack != null)
            cameraCallBack.onCameraIdle();
    }

    public class MapHelper {
        private final ArrayList<Marker> riders = new ArrayList<>();
        private Marker driver;

        /**
         * Nearby drivers: the markers of the last message go, one marker per location comes.
         */
        public void updateRiderLocation(SocketModel model) {
            for (Marker marker : riders)
                marker.remove();
            riders.clear();
            if (model != null && model.getLocations() != null)
                for (LocationModel location : model.getLocations())
                    riders.add(getMap().addMarker(new LatLng(location.getLat(), location.getLng()), location.getMobile_no()));
        }

        /**
         * The order's driver: one marker, moved to each new position.
         */
        public void updateRiderLocation(LocationModel model) {
            LatLng point = new LatLng(model.getLat(), model.getLng());
            if (driver == null)
                driver = getMap().addMarker(point, "اطلس");
            else
                driver.setPosition(point);
        }
    }
}
