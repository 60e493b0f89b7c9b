/*
 * Immutable base holding the nonce; subclasses pass it up and add their own final fields.
 */
package net.renvifen.hamiapps.sdk.store;

/**
 * Base of the store requests. The nonce is the caller's id for the request, handed back to every
 * callback of it.
 */
public abstract class Request {
    private final String mNonce;

    protected Request(String nonce) {
        mNonce = nonce;
    }

    public String getNonce() {
        return mNonce;
    }
}
