/*
 * Product request naming the identifiers to look up; the array is stored and returned as given,
 * with no copy, so later changes to it show through.
 */
package net.renvifen.hamiapps.sdk.store;

public class ProductRequest extends Request {
    private final String[] mProductIdentifiers;

    public ProductRequest(String nonce, String[] productIdentifiers) {
        super(nonce);
        mProductIdentifiers = productIdentifiers;
    }

    public String[] getProductIdentifiers() {
        return mProductIdentifiers;
    }
}
