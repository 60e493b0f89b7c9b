/*
 * Keeps one publisher ID for the whole process in a static field, read and written under the class
 * lock so each thread sees the latest value. getPublisherId returns null until setPublisherId is
 * called.
 */
package net.renvifen.hamiapps.sdk.ad;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class AdsManager {
	
	private static final String TAG = AdsManager.class.getSimpleName();
	
	private static String mPublisherId;

	public static void setPublisherId(String publisherId) {
		if (Constants.LOG_DEBUG) SDKLog.d(TAG, "setPublisherId()");
		synchronized (AdsManager.class) {
			mPublisherId = publisherId;
		}
	}
	
	public static String getPublisherId() {
		if (Constants.LOG_DEBUG) SDKLog.d(TAG, "getPublisherId()");
		String publisherId = null;
		synchronized (AdsManager.class) {
			publisherId = mPublisherId;
		}
		return publisherId;
	}
}
