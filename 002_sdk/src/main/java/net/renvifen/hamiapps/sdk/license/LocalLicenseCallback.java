/*
 * Adds the local licence check's boolean answer, keyed by the caller's nonce.
 */
package net.renvifen.hamiapps.sdk.license;

public interface LocalLicenseCallback extends RequestCallback {
	public void onResult(String nonce, boolean result);
}
