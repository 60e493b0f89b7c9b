/*
 * Integer result codes sent as the resultCode of the listener onResponse calls, where 0 means
 * success.
 */
package net.renvifen.hamiapps.sdk.store;

public interface ResultCode {
    int SUCCESS = 0;
    int ERROR_UNKNOWN = 1;
    int ERROR_ARGUMENT = 2;
    int ERROR_NO_IMEI = 3;
    int ERROR_NOT_FOUND_USER_CREDENTIAL = 4;
    int ERROR_DATA_NETWORK_NOT_AVAILABLE = 5;
    int ERROR_HTTP_CONECTION = 6;
    int ERROR_SERVICE_NOT_AVAILABLE = 7;
    int ERROR_NOT_FOUND_TRANSACTION = 8;
}
