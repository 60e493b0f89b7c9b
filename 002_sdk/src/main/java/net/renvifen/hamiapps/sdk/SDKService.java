/*
 * Static helpers for the AM app: an explicit intent for its update activity, and a fixed download
 * address.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;

import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class SDKService {
    private static final String TAG = SDKService.class.getSimpleName();
    
    /**
     * Carries the same extras as LicenseService.getRemoteLicenseCheckIntent, so the activity can
     * identify the caller.
     */
    public static Intent getUpdateAMIntent(Context context) {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "getUpdateAMIntent()");
        
        Intent intent = new Intent();
        
        intent.setClassName(Constants.AM_PACKAGE_NAME, Constants.AM_UPDATE_AM_ACTIVITY);
        intent.setAction(Constants.ACTION_UPDATE_AM);
        intent.putExtra(Constants.KEY_STRING_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(Constants.KEY_INT_SDK_VERSION, Constants.VERSION);
        intent.putExtra(Constants.KEY_INT_LICENSE_TYPE, 0);
        
        return intent;
    }
    
    /**
     * Returns a constant; the context is unused.
     */
    public static String getAMDownloadURL(Context context) {
    	return "http://apps.renvifen.net";
    }
}
