package ir.telritec.badpa.instance;

import java.util.HashMap;

/**
 * Last driver position per tracking code, as {lat, lng}, for the whole process.
 */
public class LocationInstance {
    private static final LocationInstance ourInstance = new LocationInstance();
    private final HashMap<String, Double[]> locations = new HashMap<>();

    public static LocationInstance getInstance() {
        return ourInstance;
    }

    private LocationInstance() {
    }

    public void add(String tracking_code, Double[] location) {
        locations.put(tracking_code, location);
    }

    public Double[] get(String tracking_code) {
        return locations.get(tracking_code);
    }
}
