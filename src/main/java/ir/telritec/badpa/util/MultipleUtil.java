package ir.telritec.badpa.util;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.panel.ShipmentPanel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;

import java.util.ArrayList;

public class MultipleUtil {
    /**
     * Shapes an order before it is sent: it carries ride_0's sender, and each sub-ride starts where
     * the ride before it ends and shares ride_0's service, payer, payment method and voucher.
     */
    public static void setBaseRide(ShipmentModel model) {
        DetailModel base = model.getRide_0();
        if (base == null)
            return;
        model.setSender_name(base.getSender_name());
        model.setSender_cellphone(base.getSender_cellphone());
        DetailModel last = base;
        for (DetailModel ride : ridesOf(model)) {
            if (ride == base)
                continue;
            ride.setSender_name(last.getReceiver_name());
            ride.setSender_cellphone(last.getReceiver_cellphone());
            ride.setSender_lat(last.getReceiver_lat());
            ride.setSender_lng(last.getReceiver_lng());
            ride.setSender_geo(last.getReceiver_geo());
            ride.setService_type(base.getService_type());
            ride.setWho_pays(base.getWho_pays());
            ride.setPayment_method(base.getPayment_method());
            ride.setVoucher_code(base.getVoucher_code());
            last = ride;
        }
    }
    /**
     * Whether a ride of the order is under way: a status other than delivered, cancelled or notfound.
     */
    public static boolean isInGoing(ShipmentModel model) {
        for (DetailModel ride : ridesOf(model)) {
            String status = ride.getStatus();
            if (status != null && !status.equals("delivered") && !status.equals("cancelled") && !status.equals("notfound"))
                return true;
        }
        return false;
    }
    /**
     * One order with more than one destination: ride_0 has sub-rides.
     */
    public static boolean isMultiple(RequestActivity context) {
        return ridesOf(context.model).size() > 1;
    }
    /**
     * The ride getRideNumber counts; null without an order.
     */
    public static DetailModel getRunningRide(RequestActivity context) {
        ArrayList<DetailModel> rides = ridesOf(context.model);
        return rides.isEmpty() ? null : rides.get(Integer.parseInt(getRideNumber(context.model)) - 1);
    }
    /**
     * Forgets the tracking codes and statuses, so the same order can be requested again.
     */
    public static void emptyStatus(RequestActivity context) {
        context.model.setTracking_code(null);
        for (DetailModel ride : ridesOf(context.model)) {
            ride.setTracking_code(null);
            ride.setStatus(null);
        }
    }
    /**
     * The number of destinations.
     */
    public static int getCounter(RequestActivity context) {
        return ridesOf(context.model).size();
    }

    /**
     * ride_0 first, then its sub-rides in order.
     */
    public static ArrayList<DetailModel> getAll(RequestActivity context) {
        return ridesOf(context.model);
    }

    public static ArrayList<DetailModel> ridesOf(ShipmentModel model) {
        ArrayList<DetailModel> list = new ArrayList<>();
        if (model != null && model.getRide_0() != null) {
            list.add(model.getRide_0());
            if (model.getRide_0().getRides() != null)
                list.addAll(model.getRide_0().getRides());
        }
        return list;
    }

    /**
     * What the whole order costs: each ride's price less its discount.
     */
    public static double getPrice(ShipmentModel model) {
        double price = 0;
        for (DetailModel ride : ridesOf(model))
            price += ride.getPrice() - ride.getDiscount();
        return price;
    }

    /**
     * ride_0 or the sub-ride with this tracking code; null when none has it.
     */
    public static DetailModel getRide(RequestActivity context, String code) {
        for (DetailModel ride : getAll(context))
            if (code != null && code.equals(ride.getTracking_code()))
                return ride;
        return null;
    }

    /**
     * The running destination counted from 1: the first ride not yet delivered, or the last one
     * once all are.
     */
    public static String getRideNumber(ShipmentModel model) {
        ArrayList<DetailModel> rides = ridesOf(model);
        int i = 0;
        while (i < rides.size() - 1 && "delivered".equals(rides.get(i).getStatus()))
            i++;
        return String.valueOf(i + 1);
    }

    /**
     * Whether the ride is the order's last destination.
     */
    public static boolean isLast(RequestActivity context, DetailModel ride) {
        ArrayList<DetailModel> rides = getAll(context);
        return ride != null && !rides.isEmpty() && ride.getTracking_code() != null
                && ride.getTracking_code().equals(rides.get(rides.size() - 1).getTracking_code());
    }

    /**
     * The address bars of the tracking card: the origin, then each destination, with separators
     * between. Every bar also goes into panel.listOfBars, the origin at index 0.
     */
    public static void createAddress(ShipmentPanel panel, LinearLayout layout, RequestActivity context) {
        ArrayList<DetailModel> rides = getAll(context);
        for (int i = 0; i <= rides.size() && !rides.isEmpty(); i++) {
            if (i > 0)
                layout.addView(panel.separator());
            RelativeLayout bar = (RelativeLayout) panel.item(i > 0);
            AddressListModel.AddressModel geo = i == 0 ? rides.get(0).getSender_geo() : rides.get(i - 1).getReceiver_geo();
            if (geo != null && geo.getAddress() != null)
                ((TextView) bar.findViewById(ShipmentPanel.TEXT_ID)).setText(geo.getAddress());
            layout.addView(bar);
            panel.listOfBars.add(bar);
        }
    }
}
