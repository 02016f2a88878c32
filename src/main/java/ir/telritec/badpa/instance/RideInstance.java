/*
 * Keeps one process-wide RideInstance that records whether the user has a ride in progress, along
 * with a ShipmentModel built from that ride. check scans a HistoryModel's sender orders in order.
 * At the first order that is itself active, or that has an active sub-ride, it marks the instance
 * in progress, stores a model wrapping that top-level order and stops. check never resets
 * inProgress or model, so a scan that finds nothing leaves the earlier values in place.
 */
package ir.telritec.badpa.instance;

import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;

public class RideInstance {

    /**
     * Created eagerly; setOurInstance can replace it, and getInstance and getOurInstance both
     * return this field.
     */
    private static RideInstance ourInstance = new RideInstance();
    private ShipmentModel model;
    private boolean inProgress;

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Private, so only check can change the flag, and check only ever sets it to true.
     */
    private void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public static RideInstance getOurInstance() {
        return ourInstance;
    }

    public static void setOurInstance(RideInstance ourInstance) {
        RideInstance.ourInstance = ourInstance;
    }

    public ShipmentModel getModel() {
        return model;
    }

    public void setModel(ShipmentModel model) {
        this.model = model;
    }

    public static RideInstance getInstance() {
        return ourInstance;
    }

    private RideInstance() {
    }

    public static void check(final HistoryModel model) {
        if (model == null)
            return;
        if (model.getOrders_sender() == null || model.getOrders_sender().length <= 0)
            return;

        for (DetailModel ride : model.getOrders_sender()) {
            if (isInProgress(ride, true)) {
                RideInstance.getInstance().setInProgress(true);
                RideInstance.getInstance().setModel(create(ride));
                return;
            } else if (ride.getRides() != null && ride.getRides().size() > 0) {
                for (DetailModel item : ride.getRides()) {
                    // Sub-rides are tested with big false, so a delivered but unrated sub-ride
                    // does not count.
                    if (isInProgress(item, false)) {
                        RideInstance.getInstance().setInProgress(true);
                        // Even when a sub-ride matches, the model is built from the parent ride,
                        // not from item.
                        RideInstance.getInstance().setModel(create(ride));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Puts the detail in as ride_0 and copies its tracking code, sender name and sender cellphone
     * to the top level.
     */
    public static ShipmentModel create(DetailModel detail) {
        ShipmentModel model = new ShipmentModel();
        model.setRide_0(detail);
        model.setTracking_code(detail.getTracking_code());
        model.setSender_name(detail.getSender_name());
        model.setSender_cellphone(detail.getSender_cellphone());
        return model;
    }

    // a top-level ride also counts while it is delivered but not yet rated
    private static boolean isInProgress(DetailModel ride, boolean big) {
        // Any non-null status other than delivered, notfound or cancelled counts, while a null
        // ride or null status never counts. Example: "accepted" gives true; "delivered" with
        // rating 0 and big true gives true, but with rating 4 it gives false.
        if (((ride != null &&
                        ride.getStatus() != null) &&
                        (!ride.getStatus().equals("delivered")) &&
                        (!ride.getStatus().equals("notfound")) &&
                        (!ride.getStatus().equals("cancelled"))) ||
                (big && ride != null &&
                        ride.getStatus() != null &&
                        ride.getStatus().equals("delivered") &&
                        ride.getRating() == 0))
            return true;
        return false;
    }
}
