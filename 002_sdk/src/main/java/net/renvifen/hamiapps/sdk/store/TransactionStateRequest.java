/*
 * Request for the state of one earlier transaction, named by its identifier and its receipt. Both
 * are final and are kept as given; nothing here checks them for null or emptiness.
 */
package net.renvifen.hamiapps.sdk.store;

public class TransactionStateRequest extends Request {
    private final String mTransactionIdentifier;

    private final String mTransactionReceipt;

    public TransactionStateRequest(String nonce, String transactionIdentifier, String transactionReceipt) {
        super(nonce);
        mTransactionIdentifier = transactionIdentifier;
        mTransactionReceipt = transactionReceipt;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public String getTransactionReceipt() {
        return mTransactionReceipt;
    }
}
