/*
 * Maps a point number onto the request screen's five point fields and their matching flags,
 * writing straight into the RequestActivity it was given. set and get use the same numbering, so a
 * point stored with set(i, ...) is read back with get(i).
 */
package ir.telritec.badpa.util;

import com.google.android.gms.maps.model.LatLng;

import ir.telritec.badpa.activity.RequestActivity;

/**
 * The points of a new order on the request screen by number: 0 the origin, 1 to 4 the
 * destinations, each with its "selected" flag.
 */
public class HandleSituation {
    private RequestActivity context;

    public HandleSituation(RequestActivity context) {
        this.context = context;
    }

    /**
     * Raises only the flag; the stored point is left as it is.
     */
    public void setLocationIsSelected(int i) {
        setSelected(i, true);
    }

    /**
     * Keeps point i and marks it selected; null forgets it.
     */
    public void set(int i, LatLng point) {
        // A number outside 0 to 4 matches no case, so nothing is stored, and setSelected ignores
        // it too.
        switch (i) {
            case 0:
                context.source = point;
                break;
            case 1:
                context.destination1 = point;
                break;
            case 2:
                context.destination2 = point;
                break;
            case 3:
                context.destination3 = point;
                break;
            case 4:
                context.destination4 = point;
                break;
        }
        // The flag follows the point: set(2, null) clears destination2 and lowers its flag.
        setSelected(i, point != null);
    }

    public LatLng get(int i) {
        switch (i) {
            case 0:
                return context.source;
            case 1:
                return context.destination1;
            case 2:
                return context.destination2;
            case 3:
                return context.destination3;
            case 4:
                return context.destination4;
        }
        // Any number outside 0 to 4 reads as null, the same as an unset point.
        return null;
    }

    private void setSelected(int i, boolean selected) {
        switch (i) {
            case 0:
                context.locationIsSelected_source = selected;
                break;
            case 1:
                context.locationIsSelected_destination1 = selected;
                break;
            case 2:
                context.locationIsSelected_destination2 = selected;
                break;
            case 3:
                context.locationIsSelected_destination3 = selected;
                break;
            case 4:
                context.locationIsSelected_destination4 = selected;
                break;
        }
    }
}
