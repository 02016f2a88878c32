/*
 * Holds one process-wide pair of order lists, which setHistory replaces and the getters and whoAmI
 * read. Before setHistory runs, both lists are empty and whoAmI answers SENDER for every code.
 */
package ir.telritec.badpa.instance;

import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.shipment.DetailModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The orders of the last loaded history: those the user sent and those sent to the user.
 */
public class DataInstance {
    public static final int SENDER = 79;
    public static final int RECEIVER = 80;
    private static final DataInstance ourInstance = new DataInstance();
    private ArrayList<DetailModel> send_list = new ArrayList<>();
    private ArrayList<DetailModel> receive_list = new ArrayList<>();

    public static DataInstance getInstance() {
        return ourInstance;
    }

    private DataInstance() {
    }

    public void setHistory(HistoryModel model) {
        // The lists are fresh rather than cleared, so a list a caller took from a getter earlier
        // keeps the old orders. A null model or null array leaves the matching list empty.
        send_list = new ArrayList<>();
        receive_list = new ArrayList<>();
        if (model != null && model.getOrders_sender() != null)
            send_list.addAll(Arrays.asList(model.getOrders_sender()));
        if (model != null && model.getOrders_receiver() != null)
            receive_list.addAll(Arrays.asList(model.getOrders_receiver()));
    }

    public ArrayList<DetailModel> getSend_list() {
        return send_list;
    }

    public ArrayList<DetailModel> getReceive_list() {
        return receive_list;
    }

    /**
     * RECEIVER when the order was sent to the user, SENDER otherwise.
     */
    public int whoAmI(String tracking_code) {
        // Only the receive list is searched, so a code found in neither list, or a null code,
        // gives SENDER.
        for (DetailModel ride : receive_list)
            if (ride.getTracking_code() != null && ride.getTracking_code().equals(tracking_code))
                return RECEIVER;
        return SENDER;
    }
}
