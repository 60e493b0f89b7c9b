/*
 * Answer to a product request: products found, identifiers not found, and the more flag.
 */
package net.renvifen.hamiapps.sdk.store;

public interface ProductRequestCallback extends RequestCallback {
    void onResult(String requestId, Product[] products, String[] invalidProductIdentifiers, boolean moreFlag);
}
