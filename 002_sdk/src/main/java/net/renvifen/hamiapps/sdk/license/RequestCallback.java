/*
 * Receives the package name and license type of a failed license request; the ERROR_ constants
 * define codes 0 to 4.
 */
package net.renvifen.hamiapps.sdk.license;

public interface RequestCallback {
	public static final int ERROR_UNKNOWN = 0;
	public static final int ERROR_TIMEOUT = 1;
	public static final int ERROR_NOT_FOUND_AM = 2;
	public static final int ERROR_NEED_UPDATE_AM = 3;
	public static final int ERROR_NO_IMEI = 4;

	public void onError(String packageName, int licenseType);
}
