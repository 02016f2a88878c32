package ir.telritec.badpa.rest;

/**
 * Listener of one Rest call: the body of a success, the body of an error answer (null when there
 * is none), or no network at all.
 */
public interface RestInterface {
    void onResponse(String response);

    void onError(String error);

    void onInternet();
}
