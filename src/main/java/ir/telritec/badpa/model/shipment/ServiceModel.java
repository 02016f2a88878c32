package ir.telritec.badpa.model.shipment;

/**
 * The service types on offer, read from the history answer.
 */
public class ServiceModel {

    private String[] service_list;

    public String[] getService_list() {
        return service_list;
    }

    public void setService_list(String[] service_list) {
        this.service_list = service_list;
    }
}
