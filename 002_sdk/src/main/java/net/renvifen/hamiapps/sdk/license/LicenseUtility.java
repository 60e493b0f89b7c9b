/*
 * Reads licenses from a content provider, keeps those whose data passes a DSA signature check and
 * parses them into LicenseInfo objects. The packageName/productId overload builds the query URI
 * and delegates to the Uri overload, and verifyLicense checks the list it returns. Each row read
 * stores its IMEI in the static sIMEI before the signature check, so the last row wins.
 * getDataNetwork queries the device provider for one value.
 */
package net.renvifen.hamiapps.sdk.license;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class LicenseUtility {
	private static final String TAG = LicenseUtility.class.getSimpleName();

	
	public static final int INSTALL_LICENSE = 0;
	
	private LicenseUtility() {}
	
	/**
	 * Returns true at the first license valid for this package and IMEI as an install license; an
	 * empty list gives false.
	 */
	public static boolean verifyLicense(String packageName, String IMEI,
			ArrayList<LicenseInfo> licenses) {
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "verifyLicense()");
		}
		
		for (int i = 0; i < licenses.size(); i++) {
			LicenseInfo linfo = licenses.get(i);
			if (linfo.isValid(packageName, IMEI, LicenseInfo.INSTALL_LICENSE_TYPE)) {
				return true;
			}
		}
		
		return false;
	}

	public static ArrayList<LicenseInfo> getLicenseInfo(Context context, Uri uri) throws AMNotFoundException {
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "getLicenseInfo(Context, Uri)");
		}
		
		ArrayList<LicenseInfo> licenseInfoList = new ArrayList<LicenseInfo>();
		
		// A null cursor becomes AMNotFoundException, while an empty cursor yields an empty list.
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			throw new AMNotFoundException();
		} 
		
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "cursor.count=" + cursor.getCount());
		}
		
		if (cursor.moveToFirst()) {
			int colDataIndex = cursor.getColumnIndex(Constants.LICENSE_DATA);
			int colSignatureIndex = cursor.getColumnIndex(Constants.LICENSE_SIGNATURE);
			int colIMEIIndex = cursor.getColumnIndex(Constants.DEVICE_IMEI);
			while (!cursor.isAfterLast()) {
				String data = cursor.getString(colDataIndex);
				String signature = cursor.getString(colSignatureIndex);
				String IMEI = cursor.getString(colIMEIIndex);
				
				synchronized (LicenseUtility.class) {
					sIMEI = IMEI;
				}
				
				// Rows with missing data or signature, or whose hex signature does not verify
				// against the SDK public key over data's bytes, are skipped.
				if ((data == null) || (signature == null) || 
						!(MiscUtility.verifyDSASignature(net.renvifen.hamiapps.sdk.Constants.PUBLIC_KEY, 
								MiscUtility.hexStringToByteArray(signature), data.getBytes()))) {
					if (Constants.LOG_ERROR) {
						SDKLog.e(TAG, "signature error");
					}
					
					cursor.moveToNext();
					
					continue;
				} 
				
				LicenseInfo licenseInfo = new LicenseInfo();
				
				// The result is not checked, so a verified row is added even if parsing fails.
				licenseInfo.parse(data);
				
				licenseInfoList.add(licenseInfo);
				
				cursor.moveToNext();
			}
			
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
					
		return licenseInfoList;
	}
	

	public static ArrayList<LicenseInfo> getLicenseInfo(Context context, String packageName, int productId) throws AMNotFoundException {
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "getLicesneInfo()");
		}
		
		if ((context == null) || 
				(packageName == null) || (packageName.length() <= 0) ||
				(productId < 0)) {
			throw new IllegalArgumentException();
		}
				
		// Example: package a.b and product 7 give the license URI followed by /a.b/7.
		Uri uri = Uri.withAppendedPath(Constants.LICENSE_CONTENT_URI, 
				new StringBuilder(packageName).append("/")
					.append(Integer.toString(productId)).toString());
		
		return getLicenseInfo(context, uri);
	}
	
	
	public static String sIMEI = null;
	
	
	/**
	 * Returns the dataNetwork column of the first row, or null for an empty cursor.
	 */
	public static String getDataNetwork(Context context) throws AMNotFoundException {
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "getDataNetwork()");
		}

		String dataNetwork = null;
		
		
		Cursor cursor = context.getContentResolver().query(Constants.DEVICE_DATA_NETWORK_CONTENT_URI, 
				null, null, null, null);
		
		if (cursor == null) {
			throw new AMNotFoundException();
		} 
		
		if (cursor.moveToFirst()) {
			int dataNetworkIndex = cursor.getColumnIndex(Constants.DEVICE_DATA_NETWORK);
			dataNetwork = cursor.getString(dataNetworkIndex);
		}
		
		cursor.close();
		
		return dataNetwork;
	}
}
