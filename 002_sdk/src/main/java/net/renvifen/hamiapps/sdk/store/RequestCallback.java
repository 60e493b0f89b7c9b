/*
 * Base error callback that reports a failed request by its request id and one of the integer error
 * codes below.
 */
package net.renvifen.hamiapps.sdk.store;

public interface RequestCallback {
    /**
     * These codes are numbered apart from ResultCode; for example, a missing IMEI is 4 here but 3
     * there.
     */
    public final static int ERROR_UNKNOWN = 0;
    public final static int ERROR_TIMEOUT = 1;
    public final static int ERROR_NOT_FOUND_AM = 2;
    public final static int ERROR_NEED_UPDATE_AM = 3;
    public final static int ERROR_NO_IMEI = 4;
    public final static int ERROR_MISSING_PERMISSION = 5;
    public final static int ERROR_NOT_FOUND_USER_CREDENTIAL = 6;
    public final static int ERROR_DATA_NETWORK_NOT_AVAILABLE = 7;
    public final static int ERROR_HTTP_CONNECTION = 8;
    public final static int ERROR_SERVICE_NOT_AVAILABLE = 9;
    public final static int ERROR_NOT_FOUND_TRANSACTION = 10;

    void onError(String requestId, int errorCode);
}
