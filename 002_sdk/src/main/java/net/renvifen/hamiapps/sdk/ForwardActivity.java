/*
 * Decides whether the app may launch by asking the HAMI App Manager for a license. Each onResume
 * runs acquireValidLicense, which checks the launch mode, the App Manager, an optional network
 * bypass and the local license data. It then does one of four things: starts the subclass's target
 * activity and finishes, shows an error dialog, opens the App Manager update screen, or asks the
 * App Manager's license activity for a result. onActivityResult finishes the app when that result
 * holds no valid license; otherwise the next onResume repeats the whole check.
 */
package net.renvifen.hamiapps.sdk;

import static net.renvifen.hamiapps.sdk.Constants.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.ResourceBundle;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.exception.LicenseInvalidException;
import net.renvifen.hamiapps.sdk.exception.LicenseNotFoundException;
import net.renvifen.hamiapps.sdk.exception.NoIMEIException;
import net.renvifen.hamiapps.sdk.exception.NotSupportedException;
import net.renvifen.hamiapps.sdk.license.LicenseInfo;
import net.renvifen.hamiapps.sdk.license.LicenseUtility;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

/**
 * This class checks through the HAMI App Manager whether the app holds a 
 * valid license, and starts the {@link #getTargetActivity() target activity} 
 * if yes. Otherwise, the launch is forwarded to the license activity of the 
 * App Manager; the app finishes when no valid license is returned from there.
 * @see #getTargetActivity()
 */

public abstract class ForwardActivity extends Activity {
	private static final String TAG = "ForwardActivity";
	
	/**
	 * Request code tying the App Manager license activity's answer to the check in
	 * onActivityResult.
	 */
	private static final int REMOTE_LICENSE_CHECK_REQUEST = 1;
	/**
	 * Minimum App Manager version passed to MiscUtility.checkValidAM.
	 */
	private static final int MIN_AM_VERSION = 3;

	/**
	 * Latest launching intent, set in onCreate and replaced in onNewIntent; its action, extras and
	 * data are forwarded to the target activity.
	 */
	private Intent mIntent;
	/**
	 * Dialog shown by the current check, if any; onPause and onResume dismiss and clear it, so a
	 * dialog never outlives the check that raised it.
	 */
	private Dialog mDialog;

	/**
	 * Returns the activity class to start once a valid license is found. The 
	 * action, extras and data of the launching {@link Intent Intent} are passed on to it.
	 */
	public abstract Class<?> getTargetActivity();

	/**
	 * 指定當網路無法使用時，應用程式是否「仍允許執行」；預設為否。
	 * <p>
	 * Specify whether the application is allowed to go ahead when the data network is 
	 * unavailable. Default is no.
	 */
	public boolean passOnUnavailableDataNetwork() { return false; }
	
	/**
	 * Broadcasts this package name to the App Manager usage receiver; it is called only after
	 * checkValidLicense succeeds, so launches through the network bypass are not reported.
	 */
	private static void feedbackAppLaunch(Activity activity) {
		if (LOG_DEBUG) SDKLog.d(TAG, "feedbackAppLaunch()");

		Intent intent = new Intent();
		intent.setClassName(AM_PACKAGE_NAME, AM_USAGE_RECEIVER);
		intent.setAction(ACTION_APP_LAUNCH);
		intent.putExtra(KEY_STRING_PACKAGE_NAME, activity.getPackageName());
		activity.sendBroadcast(intent);
	}
	
	/**
	 * A button is added only when its listener is non-null and its label is non-empty, so null for
	 * either leaves it out. Cancelling the dialog, for example with Back, always finishes the
	 * activity.
	 */
	private static Dialog showAlertDialog(final Activity activity, 
		String title, String message, String positiveButton, String negativeButton,
		OnClickListener positiveOnClickListener, OnClickListener negativeOnClickListener) {

		if (LOG_DEBUG) SDKLog.d(TAG, "showAlertDialog()");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		if (positiveOnClickListener != null) {
			if (positiveButton != null && positiveButton.length() > 0) {
				builder.setPositiveButton(positiveButton, positiveOnClickListener);
			}
		}
		if (negativeOnClickListener != null) {
			if (negativeButton != null && negativeButton.length() > 0) {
				builder.setNegativeButton(negativeButton, negativeOnClickListener);
			}
		}
		builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (LOG_DEBUG) SDKLog.d(TAG, "onCancel()");
				activity.finish();
			}
		});
		
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	private static Dialog showAMNotFoundAlertDialog(final Activity activity) { 
		if (LOG_DEBUG) SDKLog.d(TAG, "showHAMNotFoundAlertDialog()");
		
		OnClickListener onClickListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};

		// Texts come from the "ui" resource bundle; only an Exit button is offered, and it
		// finishes the activity.
		ResourceBundle resource = ResourceBundle.getBundle("ui");
		String title = resource.getString("AM_NOT_FOUND_ALERT_TITLE");
		String message = resource.getString("AM_NOT_FOUND_ALERT_MESSAGE");
		String negativeButton = resource.getString("EXIT");
		return showAlertDialog(activity, title, message, null, negativeButton, null, onClickListener);
	}

	private static Dialog showSoftwareErrorAlertDialog(final Activity activity) {
		if (LOG_DEBUG) SDKLog.d(TAG, "showSoftwareErrorAlertDialog()");
		
		OnClickListener onClickListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};

		ResourceBundle resource = ResourceBundle.getBundle("ui");
		String title = resource.getString("SOFTWARE_ERROR_ALERT_TITLE");
		String message = resource.getString("SOFTWARE_ERROR_ALERT_MESSAGE");
		String negativeButton = resource.getString("EXIT");
		return showAlertDialog(activity, title, message, null, negativeButton, null, onClickListener);
	}

	private static Dialog showNoIMEIAlertDialog(final Activity activity) {
		if (LOG_DEBUG) SDKLog.d(TAG, "showNoIMEIAlertDialog()");

		// Opens Wi-Fi settings without finishing; when the user comes back, onResume dismisses
		// this dialog and runs the whole check again.
		OnClickListener onClickListenerA = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		};
		OnClickListener onClickListenerB = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};

		ResourceBundle resource = ResourceBundle.getBundle("ui");
		String title = resource.getString("NO_UUID_ALERT_TITLE");
		String message = resource.getString("NO_UUID_ALERT_MESSAGE");
		String positiveButton = resource.getString("TURN_ON_WIFI");
		String negativeButton = resource.getString("EXIT");

		return showAlertDialog(activity, title, message, positiveButton, negativeButton, 
		    onClickListenerA, onClickListenerB);
	}

	/**
	 * The App Manager is told the package, the SDK VERSION and licenseType, and its answer arrives
	 * in onActivityResult under REMOTE_LICENSE_CHECK_REQUEST. If the activity cannot be found, the
	 * not-found dialog is shown instead.
	 */
	private static void startAMLicenseActivity(Activity activity, int licenseType) {
		if (LOG_DEBUG) SDKLog.d(TAG, "startAMLicenseActivity()");

		Intent intent = new Intent();
		intent.setClassName(AM_PACKAGE_NAME, AM_LICENSE_ACTIVITY);
		intent.setAction(ACTION_CHECK_LICENSE);
		intent.putExtra(KEY_STRING_PACKAGE_NAME, activity.getPackageName());
		intent.putExtra(KEY_INT_SDK_VERSION, VERSION);
		intent.putExtra(KEY_INT_LICENSE_TYPE, licenseType);
		
		try { activity.startActivityForResult(intent, REMOTE_LICENSE_CHECK_REQUEST); } 
		catch (ActivityNotFoundException e) {
			if (LOG_ERROR) SDKLog.e(TAG, e.toString());
			showAMNotFoundAlertDialog(activity);
		}
	}
	
	/**
	 * This activity finishes only when the update screen actually starts; if the App Manager is
	 * missing, it stays open behind the not-found dialog.
	 */
	public static void startUpdateAMActivity(Activity activity) {
		if (LOG_DEBUG) SDKLog.d(TAG, "startUpdateAMActivity()");
		
		Intent intent = new Intent();
		intent.setClassName(AM_PACKAGE_NAME, AM_UPDATE_AM_ACTIVITY);
		intent.setAction(ACTION_UPDATE_AM);
		intent.putExtra(KEY_INT_SDK_VERSION, VERSION);
		
		try { 
			activity.startActivity(intent);
			activity.finish();
		} 
		catch (ActivityNotFoundException e) {
			if (LOG_ERROR) SDKLog.e(TAG, e.toString());
			showAMNotFoundAlertDialog(activity);
		}
	}

	/**
	 * Returns normally only when license data exists and verifies against this package and the
	 * device ID held in LicenseUtility.sIMEI; any other outcome throws.
	 */
	private static void checkValidLicense(Activity activity, int licenseType) throws 
		AMNotFoundException, 
		LicenseNotFoundException, 
		LicenseInvalidException, 
		AMNeedUpdateException, 
		NoIMEIException {

		if (LOG_DEBUG) SDKLog.d(TAG, "checkValidLicense()");
		
		String packageName = activity.getPackageName();		
		ArrayList<LicenseInfo> licenseList = 
			LicenseUtility.getLicenseInfo(activity, packageName, licenseType);
		
		// An empty list and a failed verification both throw LicenseNotFoundException, so either
		// sends the user to the App Manager license activity.
		if (licenseList.size() <= 0) throw new LicenseNotFoundException();

		String IMEI = null;
		// sIMEI is read while holding the LicenseUtility class lock.
		synchronized(LicenseUtility.class) {
			IMEI = LicenseUtility.sIMEI;
		}
		// A null or empty device ID stops the check before verification.
		if (IMEI == null || IMEI.length() <= 0) throw new NoIMEIException();

		if (LicenseUtility.verifyLicense(packageName, IMEI, licenseList)) return;
		throw new LicenseNotFoundException();
	}
	
	private void startTargetActivity() {
		if (LOG_DEBUG) SDKLog.d(TAG, "startMainActivity()");

		Class<?> c = getTargetActivity(); 
		Intent i = new Intent(); 
		i.setClass(this, c);
		// The action, extras and data are copied from mIntent, not getIntent, so a launch
		// delivered through onNewIntent reaches the target intact.
		if (mIntent != null) {
			i.setAction(mIntent.getAction());
			i.putExtras(mIntent);
			i.setData(mIntent.getData());
		}
		startActivity(i);
	}

	/**
	 * Runs on every onResume, so leaving the app and returning repeats the full check.
	 */
	private void acquireValidLicense() {
		if (LOG_DEBUG) SDKLog.d(TAG, "acquireValidLicense()");

		// only the default launch mode is allowed
		try {
			int launchMode = MiscUtility.getLaunchMode(this);
			if (launchMode != 0) 
				throw new NotSupportedException("LaunchMode=" + launchMode + " is not allowed");
		}
		catch (Exception e) {
			if (LOG_ERROR) SDKLog.e(TAG, e.toString());
			mDialog = showSoftwareErrorAlertDialog(this);
			return;
		}
		
		try {
			MiscUtility.checkValidAM(this, MIN_AM_VERSION);
			// With the bypass on, a null, empty or "NONE" data network starts the target at once,
			// skipping the license check and the launch broadcast.
			if (passOnUnavailableDataNetwork()) {
				String dataNetwork = LicenseUtility.getDataNetwork(this);
				if (dataNetwork == null || dataNetwork.length() <= 0 || 
						dataNetwork.equals("NONE")) {
					startTargetActivity();
					finish();
					return;
				}
			}
			
			// On success the launch is reported, the target is started, and this activity finishes
			// so it is not left behind the target.
			checkValidLicense(this, 0);

			feedbackAppLaunch(this); 
			startTargetActivity();
			finish();
		}
		catch (AMNotFoundException e) { 
			mDialog = showAMNotFoundAlertDialog(this); 
		} 
		catch (LicenseNotFoundException e) { 
			startAMLicenseActivity(this, 0); 
		} 
		catch (LicenseInvalidException e) { 
			startAMLicenseActivity(this, 0); 
		} 
		catch (AMNeedUpdateException e) {
			startUpdateAMActivity(this);
		} 
		catch (NoIMEIException e) { 
			mDialog = showNoIMEIAlertDialog(this); 
		} 
		catch (Exception e) {
			if (LOG_ERROR) SDKLog.e(TAG, e.toString());
			mDialog = showSoftwareErrorAlertDialog(this);
			return;
		} 
	}

	/**
	 * The lifecycle methods are final, so subclasses cannot skip the license flow; they supply
	 * only getTargetActivity and, optionally, passOnUnavailableDataNetwork.
	 */
	public final void onCreate(Bundle savedInstanceState) {
		if (LOG_DEBUG) SDKLog.d(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);

		mIntent = getIntent();

		if (LOG_VERBOSE) SDKLog.v(TAG, "Action=" + mIntent.getAction());
		if (LOG_VERBOSE) SDKLog.v(TAG, "Data=" + mIntent.getData());
	}

	/**
	 * Only mIntent is updated; getIntent keeps returning the first intent, which is why
	 * startTargetActivity reads mIntent.
	 */
	public final void onNewIntent(Intent intent) {
		if (LOG_DEBUG) SDKLog.d(TAG, "onNewIntent()");

		super.onNewIntent(intent);

		mIntent = intent;
	}

	public final void onStart() {
		if (LOG_DEBUG) SDKLog.d(TAG, "onStart()");
		if (LOG_DEBUG) SDKLog.d(TAG, "Task Id=" + getTaskId());

		super.onStart();
	}

	public final void onRestart() {
		if (LOG_DEBUG) SDKLog.d(TAG, "onRestart()");

		super.onRestart();
	}

	public final void onResume() {
		if (LOG_DEBUG) SDKLog.d(TAG, "onResume()");

		// A dialog from the previous check is dismissed before acquireValidLicense runs again, so
		// at most one is showing.
		if (mDialog != null) {
			if (mDialog.isShowing()) mDialog.dismiss();
		}
		mDialog = null;

		super.onResume();
		acquireValidLicense();
	}

	public final void onPause() {
		if (LOG_DEBUG) SDKLog.d(TAG, "onPause()");

		if (mDialog != null) {
			if (mDialog.isShowing()) mDialog.dismiss();
		}
		mDialog = null;

		super.onPause();
	}

	public final void onStop() {
		if (LOG_DEBUG) SDKLog.d(TAG, "onStop()");
		super.onStop();
	}

	public final void onDestroy() {
		if (LOG_DEBUG) SDKLog.d(TAG, "onDestroy()");
		
		// mDialog is not cleared here because the instance is being destroyed.
		if (mDialog != null) {
			if (mDialog.isShowing()) mDialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * Android delivers this result before onResume. A missing or invalid license finishes the app
	 * here, while a valid one lets the next onResume run the check again and start the target.
	 * Other request codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent extraData) {
		if (LOG_DEBUG) SDKLog.d(TAG, "onActivityResult()");

		if (requestCode == REMOTE_LICENSE_CHECK_REQUEST) {
			if (extraData == null || !LicenseService.hasValidLicense(this, extraData.getExtras())) {
				finish();
			}
		}
	}
}
