package ir.telritec.badpa.init;

import ir.telritec.badpa.init.panel.LocationModel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.service.SocketModel;

/**
 * The bottom panel of the request screen for each step, and the interfaces through which
 * RequestActivity and InitRequest reach the panel of the current step.
 */
public class InitPanel {

    public interface SelectTypeInterface {
        void onNext();
    }

    public interface SelectPanelInterface {
        void onNext();

        void onBackward();

        void onAddressResult(AddressListModel.AddressModel address);

        /**
         * Nearby drivers around the chosen point; null when none are known.
         */
        void update(SocketModel model);
    }

    public interface SpecificationPanelInterface {
        void onNext();
    }

    public interface FindInterface {
        void onNext();

        void onNotFound();
    }

    public interface ShipmentUpdateInterface {
        void onUpdate();

        void onLocation(String[] locationData);

        void onUpdateMap(LocationModel location);

        void onCancel();
    }
}
