package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

/**
 * Unlike StoreService, AM check failures here are thrown to the caller instead of being passed to
 * a callback.
 */
public class UserService {
	
	private static final String TAG = "UserService";
	
	/**
	 * minimum AM version support the UserService
	 */
	private static final int MIN_AM_VERSION = 4;
	
	/**
     * Get an Intent for issuing login request to AM
     * 
     * @param context application context
     * 
     * @return Intent the Intent for getting login result from AM
     * 
     * @throws AMNotFoundException AM is not found
     * @throws AMNeedUpdateException AM need to be updated
     */
    public static Intent getLoginIntent(Context context) throws AMNotFoundException, AMNeedUpdateException {
    	if (Constants.LOG_DEBUG) {
    		SDKLog.d(TAG, "getLoginIntent()");
    	}
    	
    	// check AM version
   	    MiscUtility.checkValidAM(context, MIN_AM_VERSION);
   	    
    	Intent intent = new Intent();
    	// The explicit component and action target AM's login activity; the caller starts it to
    	// get the login result.
    	intent.setClassName(Constants.AM_PACKAGE_NAME, Constants.AM_LOGIN_ACTIVITY);
    	intent.setAction(Constants.ACTION_LOGIN);
    	return intent;
    }

}
