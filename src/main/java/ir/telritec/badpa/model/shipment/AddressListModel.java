/*
 * Holds a list of addresses as a plain array of nested AddressModel entries, each a mutable bean
 * with a numeric id, a title, the address text and its coordinates; DetailModel reuses
 * AddressModel for its sender and receiver points.
 */
package ir.telritec.badpa.model.shipment;

/**
 * Saved or recent addresses of the user.
 */
public class AddressListModel {

    /**
     * Stays null until setAddresses is called; getAddresses hands back this same array, so edits
     * to its entries change this model.
     */
    private AddressModel[] addresses;

    /**
     * One address: a bookmark has an id and a title, a recent address only the text and point.
     */
    public static class AddressModel {
        /**
         * Primitive fields read 0 when never set, so an entry without an id reads as 0 and a
         * missing point as 0,0.
         */
        private long id;
        private String title;
        private String address;
        private double lat;
        private double lng;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }
    }

    public AddressModel[] getAddresses() {
        return addresses;
    }

    public void setAddresses(AddressModel[] addresses) {
        this.addresses = addresses;
    }
}
