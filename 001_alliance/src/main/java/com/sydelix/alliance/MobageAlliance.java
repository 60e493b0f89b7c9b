/*
 * Opens a screen described by a URI string, waits for its result, and reports readiness before
 * login through a listener. A lazily created shared instance first binds MobageResource to the
 * activity. It then stores the user agent and cookie domain in static fields, parses the URI into
 * an intent and starts it. A localized toast appears when the URI is malformed or no activity can
 * handle it.
 */
package com.sydelix.alliance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.sydelix.alliance.utils.MLog;
import com.sydelix.alliance.utils.MobageResource;

import java.net.URISyntaxException;

/**
 * 功能管理入口类
 * 
 */

public class MobageAlliance {
	private static MobageAlliance mAllianceBase = null;
	/**
	 * Overwritten by every execute call, even when the URI then fails to parse.
	 */
	public static String USER_AGENT; 
	public static String COOKIE_DOMAIN; 
	private static final String TAG = "MobageAlliance";
	private MobageAlliance(){
		MLog.w(TAG, "MobageAlliance_TC_Common v1.0");
	}
	
	public static MobageAlliance getInstance(){
		if(null == mAllianceBase){
			mAllianceBase = new MobageAlliance();
		}
		return mAllianceBase;
	}
	
	public static final int ALLIANCE_REQUEST_CODE = 1;
	public static final int ALLIANCE_COIN_HIST_REFRESH_CODE = 9;

	public  void execute(Activity activity, String URIString, String userAgent, String cookieDomain) {
		// Only the first call binds resources; later calls keep the first activity's application
		// context and only log.
		MobageResource.getInstance().initialize(activity);
		USER_AGENT = userAgent;
		COOKIE_DOMAIN = cookieDomain;
        try {
		    // With flags 0, a plain URI such as a web address becomes a VIEW intent carrying it as
		    // data; the result comes back to the caller with request code ALLIANCE_REQUEST_CODE.
		    Intent mintent = Intent.parseUri(URIString, 0);
		    if(mintent != null){
		    	MLog.d(TAG, "mintent=" + mintent);
		    	activity.startActivityForResult(mintent, ALLIANCE_REQUEST_CODE);
		    }
			
		} catch (URISyntaxException e) {
			MLog.e(TAG, e.toString());
			// The toast text is the app string resource named after the exception class.
			showToast(activity, MobageResource.getInstance().getString("URISyntaxException"));
		} catch (ActivityNotFoundException e) {
			MLog.e(TAG, e.toString());
			showToast(activity, MobageResource.getInstance().getString("ActivityNotFoundException"));
		}
	}
	
	/**
	 * 登录前的处理,参数有效时直接以成功回调 listener
	 * @param listener 回调 true 成功;false 失败
	 */
	public void doTaskBeforeLogin(Activity activity,MobageAllianceLoginListener listener){
		if (activity==null) {
			MLog.e(TAG, "activity is null!");
			return;
		}
		if (listener==null) {
			MLog.e(TAG, "listener is null!");
			return;
		}
		
		// Valid arguments always report success at once; a null argument returns without ever
		// calling the listener.
		listener.finishLogin(true);
	}
	public void showToast(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
}
