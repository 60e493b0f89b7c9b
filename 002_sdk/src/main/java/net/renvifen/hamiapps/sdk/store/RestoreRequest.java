/*
 * Restore request carrying nothing beyond the nonce it passes up.
 */
package net.renvifen.hamiapps.sdk.store;

public class RestoreRequest extends Request {
    public RestoreRequest(String nonce) {
        super(nonce);
    }
}
