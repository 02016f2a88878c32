/*
 * Creates the bottom panel for a request step and registers it on the RequestActivity as the
 * receiver of that step's events. Each call replaces the activity's interface field with the new
 * panel, so only the most recently built panel of a kind gets the activity's calls. The interfaces
 * below are the contracts that those fields hold.
 */
package ir.telritec.badpa.init;

import android.view.View;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.panel.FindPanel;
import ir.telritec.badpa.init.panel.LocationModel;
import ir.telritec.badpa.init.panel.SelectPanel;
import ir.telritec.badpa.init.panel.ShipmentPanel;
import ir.telritec.badpa.init.panel.SpecificationPanel;
import ir.telritec.badpa.init.panel.TypePanel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.service.SocketModel;

/**
 * The bottom panel of the request screen for each step, and the interfaces through which
 * RequestActivity and InitRequest reach the panel of the current step.
 */
public class InitPanel {

    private RequestActivity context;
    private float[] dimen;
    private int margin;

    public InitPanel(RequestActivity context, float[] dimen, int margin) {
        this.context = context;
        this.dimen = dimen;
        this.margin = margin;
    }

    /**
     * Builds the panel of a step (5 to 10) and makes it the one the activity talks to.
     */
    public View getPanel(int position) {
        // Positions 6 and 7 share SelectPanel, and any value other than 5 to 9, including 10,
        // falls to the default tracking panel.
        switch (position) {
            case 5:
                TypePanel typePanel = new TypePanel(context, dimen, margin);
                context.selectTypeInterface = typePanel;
                return typePanel.getView();
            case 6:
            case 7:
                SelectPanel selectPanel = new SelectPanel(context, margin);
                // The view is built before the panel is registered and started, so the panel has
                // its views when it begins receiving calls.
                View view = selectPanel.getView();
                context.selectPanelInterface = selectPanel;
                // The same panel also receives the map's camera callbacks while a point is being
                // picked.
                context.cameraCallBack = selectPanel;
                selectPanel.start();
                return view;
            case 8:
                SpecificationPanel specificationPanel = new SpecificationPanel(context, margin);
                context.specificationPanelInterface = specificationPanel;
                return specificationPanel.getView();
            case 9:
                FindPanel findPanel = new FindPanel(context, margin);
                context.findingInterface = findPanel;
                return findPanel.getView();
            default:
                ShipmentPanel shipmentPanel = new ShipmentPanel(context, dimen, margin);
                View shipment = shipmentPanel.getView();
                context.shipmentUpdateInterface = shipmentPanel;
                // Tracking is started and then refreshed once, and onLocation is called with null
                // so that the panel draws its initial state before any location arrives.
                shipmentPanel.startTracking();
                shipmentPanel.onUpdate();
                shipmentPanel.onLocation(null);
                return shipment;
        }
    }

    /**
     * Implemented by the service-type panel. onNext is called from the toolbar's next action.
     */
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

    /**
     * Implemented by the driver-search panel.
     */
    public interface FindInterface {
        void onNext();

        void onNotFound();
    }

    /**
     * Implemented by the tracking panel. onCancel is called from the toolbar's cancel action.
     */
    public interface ShipmentUpdateInterface {
        void onUpdate();

        void onLocation(String[] locationData);

        void onUpdateMap(LocationModel location);

        void onCancel();
    }
}
