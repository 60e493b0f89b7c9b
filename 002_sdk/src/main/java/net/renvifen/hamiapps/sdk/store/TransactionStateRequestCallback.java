/*
 * Callback for a transaction-state query, where the state value is STATE_VALID (1), STATE_INVALID
 * (0), STATE_REFUNDED (2) or STATE_UNKNOWN (-1).
 */
package net.renvifen.hamiapps.sdk.store;

public interface TransactionStateRequestCallback extends RequestCallback {
    public final static int STATE_UNKNOWN = -1;
    public final static int STATE_VALID = 1;
    public final static int STATE_INVALID = 0;
    public final static int STATE_REFUNDED = 2;
    void onResult(String requestId, int state);
}
