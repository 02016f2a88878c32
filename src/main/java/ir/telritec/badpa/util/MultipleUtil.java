package ir.telritec.badpa.util;

import android.widget.LinearLayout;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.panel.ShipmentPanel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;

import java.util.ArrayList;

public class MultipleUtil {
    public static void setBaseRide(ShipmentModel model) {}
    public static boolean isInGoing(ShipmentModel model) { return false; }
    public static boolean isMultiple(RequestActivity context) { return false; }
    public static DetailModel getRunningRide(RequestActivity context) { return context.model.getRide_0(); }
    public static void emptyStatus(RequestActivity context) {}
    public static int getCounter(RequestActivity context) { return 0; }
    public static ArrayList<DetailModel> getAll(RequestActivity context) { return new ArrayList<>(); }
    public static double getPrice(ShipmentModel model) { return 0; }
    public static DetailModel getRide(RequestActivity context, String code) { return null; }
    public static String getRideNumber(ShipmentModel model) { return "1"; }
    public static boolean isLast(RequestActivity context, DetailModel ride) { return true; }
    public static void createAddress(ShipmentPanel panel, LinearLayout layout, RequestActivity context) {}
}
