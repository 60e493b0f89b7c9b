/*
 * Holds the log switches, content provider URIs and column names shared by the license classes.
 * The log flags copy the SDK-wide flags, and both URIs end with the SDK-wide version, so changing
 * that version changes every path queried here.
 */
package net.renvifen.hamiapps.sdk.license;

import android.net.Uri;

public class Constants {
	public static final boolean LOG_VERBOSE = net.renvifen.hamiapps.sdk.Constants.LOG_VERBOSE;
	public static final boolean LOG_DEBUG = net.renvifen.hamiapps.sdk.Constants.LOG_DEBUG;
	public static final boolean LOG_INFO = net.renvifen.hamiapps.sdk.Constants.LOG_INFO;
	public static final boolean LOG_WARN = net.renvifen.hamiapps.sdk.Constants.LOG_WARN;
	public static final boolean LOG_ERROR = net.renvifen.hamiapps.sdk.Constants.LOG_ERROR;

	/**
	 * Base URI for license queries; LicenseUtility appends packageName/productId to it.
	 */
	public static final Uri LICENSE_CONTENT_URI = Uri.parse("content://net.renvifen.hamiapps.am_dev.provider.license/"
		     + net.renvifen.hamiapps.sdk.Constants.VERSION);
	
	public static final String LICENSE_DATA = "data";
	public static final String LICENSE_SIGNATURE = "signature";
	
	public static final Uri DEVICE_DATA_NETWORK_CONTENT_URI = Uri.parse("content://net.renvifen.hamiapps.am_dev.provider.device/"
			+ net.renvifen.hamiapps.sdk.Constants.VERSION + "/data_network");
	
	public static final String DEVICE_IMEI = "IMEI";
	public static final String DEVICE_DATA_NETWORK = "dataNetwork";
}
