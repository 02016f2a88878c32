package ir.telritec.badpa.model;

import ir.telritec.badpa.model.shipment.DetailModel;

/**
 * Request (app version) and answer of the order history: the orders the user sent and received,
 * whether a newer app version exists, and the service types on offer.
 */
public class HistoryModel {

    private int version;
    private DetailModel[] orders_sender;
    private DetailModel[] orders_receiver;
    private boolean upgrade;
    private String[] service_list;

    public HistoryModel(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public DetailModel[] getOrders_sender() {
        return orders_sender;
    }

    public void setOrders_sender(DetailModel[] orders_sender) {
        this.orders_sender = orders_sender;
    }

    public DetailModel[] getOrders_receiver() {
        return orders_receiver;
    }

    public void setOrders_receiver(DetailModel[] orders_receiver) {
        this.orders_receiver = orders_receiver;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public void setUpgrade(boolean upgrade) {
        this.upgrade = upgrade;
    }

    public String[] getService_list() {
        return service_list;
    }

    public void setService_list(String[] service_list) {
        this.service_list = service_list;
    }
}
