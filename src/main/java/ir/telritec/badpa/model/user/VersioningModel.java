package ir.telritec.badpa.model.user;

/**
 * Handshake answer: update is true when this app version may no longer be used.
 */
public class VersioningModel {

    private boolean update;

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
