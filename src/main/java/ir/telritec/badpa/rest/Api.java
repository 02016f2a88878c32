package ir.telritec.badpa.rest;

/**
 * Every call Rest makes, with the HTTP method it is sent with. The method picks the verb in
 * Rest.connect and the timeout and retry policy in Rest.getClient.
 */
public enum Api {
    VERSIONING(Rest.Method.POST),
    SIGN_UP(Rest.Method.POST),
    LOG_IN(Rest.Method.POST),
    VERIFY(Rest.Method.POST),
    TOKEN(Rest.Method.POST),
    HISTORY(Rest.Method.POST),
    PRICE(Rest.Method.POST),
    ADDRESS_LIST_POST(Rest.Method.POST),
    ADDRESS_LIST_GET(Rest.Method.GET),
    ADDRESS_POST(Rest.Method.POST),
    ADDRESS_PUT(Rest.Method.PUT),
    REQUEST(Rest.Method.POST),
    UPDATE(Rest.Method.POST),
    CANCEL(Rest.Method.POST),
    COMPLAINT(Rest.Method.POST),
    USER(Rest.Method.POST),
    CASH(Rest.Method.GET),
    CALL_CENTER(Rest.Method.GET),
    RATE(Rest.Method.POST),
    ORDER(Rest.Method.GET),
    TO_CREDIT(Rest.Method.POST),
    SIGNATURE(Rest.Method.GET),
    ACK(Rest.Method.GET);

    private final Rest.Method method;

    Api(Rest.Method method) {
        this.method = method;
    }

    Rest.Method getMethod() {
        return method;
    }
}
