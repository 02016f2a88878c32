// Stand-in for Google Maps' MapView: the real map is a renderer that needs Play services on a
// device. This view keeps a camera target and markers and fires the camera callbacks when the
// target moves, so the app's map code runs; it draws a plain background only.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Map map = new Map();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
    }

    public Map getMap() {
        return map;
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /**
     * The map itself: where the camera points and what is drawn on it.
     */
    public static class Map {
        private LatLng target = new LatLng(35.6997, 51.3380);
        private final List<Marker> markers = new ArrayList<>();
        private OnCameraMoveListener moveListener;
        private OnCameraIdleListener idleListener;

        public LatLng getCameraTarget() {
            return target;
        }

        /**
         * Points the camera at latLng, as a drag or an animation would: move, then idle.
         */
        public void moveCamera(LatLng latLng) {
            target = latLng;
            if (moveListener != null)
                moveListener.onCameraMove();
            if (idleListener != null)
                idleListener.onCameraIdle();
        }

        public void setOnCameraMoveListener(OnCameraMoveListener listener) {
            moveListener = listener;
        }

        public void setOnCameraIdleListener(OnCameraIdleListener listener) {
            idleListener = listener;
        }

        public Marker addMarker(LatLng position, String title) {
            Marker marker = new Marker(position, title);
            markers.add(marker);
            return marker;
        }

        /**
         * The markers still on the map.
         */
        public List<Marker> getMarkers() {
            List<Marker> list = new ArrayList<>();
            for (Marker marker : markers)
                if (!marker.isRemoved())
                    list.add(marker);
            return list;
        }
    }
}
