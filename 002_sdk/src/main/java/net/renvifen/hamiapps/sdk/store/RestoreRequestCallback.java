/*
 * Answer to a restore request: the transactions found and the more flag.
 */
package net.renvifen.hamiapps.sdk.store;

public interface RestoreRequestCallback extends RequestCallback {
    void onResult(String requestId, Transaction[] transactions, boolean moreFlag);
}
