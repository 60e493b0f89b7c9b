/*
 * Gathers static helpers that an SDK calls on its own: hex decoding and DSA verification, activity
 * launch-mode lookup, a check that a companion package named by Constants.AM_PACKAGE_NAME is
 * installed, signed as expected and new enough, and queries of phone, cell and display state. Each
 * method stands alone and keeps no state between calls beyond the shared log tag. The telephony
 * methods read the TelephonyManager system service and turn every missing permission, missing
 * service or non-GSM case into a null result rather than an exception. Debug and error logging
 * goes through SDKLog only when the matching Constants flag is set.
 */
package net.renvifen.hamiapps.sdk.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Display;
import android.view.WindowManager;

import java.security.PublicKey;
import java.security.Signature;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;

/**
 * MiscUtility: 功能類別
 * <ul>
 * <li>hexStringToByteArray: 將16禁位字串轉換為位元陣列</li>
 * <li>verifyDSASignature: 對資料及簽章進行驗證</li>
 * <li>getLaunchMode: 取得LaunchMode</li>
 * <li>checkValidAM: 檢查AM的存在及版本</li>
 * <li>getIMEI: 取得裝置的IMEI</li>
 * <li>getIMSI: 取得SIM卡的IMSI</li>
 * <li>getMCC: 取得裝置的行動國碼(Mobile Country Code)</li>
 * <li>getMNC: 取得裝置的行動網路國碼(Mobile Network Code)</li>
 * <li>getCID: 取得裝置當前所在的基地台CID</li>
 * <li>getLAC: 取得裝置當前所在的基地台LAC</li>
 * <li>getMobileNetworkType: 取得裝置目前的行動網路類型</li>
 * <li>getDisplayWidth: 取得顯示長度(實體畫素: physical pixels)</li>
 * <li>getDisplayHeight: 取得顯示高度(實體畫素: physical pixels)</li>
 * </ul>
 **/
public class MiscUtility {

  /**
   * Log tag passed to every SDKLog call in this class.
   */
  private static final String TAG = "MiscUtility";

  /**
   * hexStringToByteArray: 將16禁位字串轉換為位元陣列
   * @param str String: 16進位字串
   * @return byte[]: 轉換後位元陣列
   **/
  public static byte[] hexStringToByteArray(String str) {

    // Logging is gated on a constant flag, so when it is off the call is skipped entirely; the
    // same pattern opens every method here.
    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "hexStringToByteArray()");
    }

    // Two hex digits make one byte, so the output length is half the input; with an odd length the
    // last character is never read, e.g. "abc" yields one byte.
    byte[] return_bytes = new byte[str.length() / 2];

    for (int i = 0; i < return_bytes.length; i++) {

      // Each pair is parsed in base 16 and narrowed to a byte, so "0aFF" gives 0x0A and then 0xFF,
      // which is stored as -1; a non-hex pair makes parseInt throw NumberFormatException out of
      // this method.
      return_bytes[i] = (byte) (Integer.parseInt(str.substring(i * 2, i * 2 + 2),
                                                 16));
    }

    return return_bytes;
  }

  /**
   * verifyDSASignature: 對資料及簽章進行驗證
   * @param pubkey PublicKey: DSA公鑰
   * @param signature byte[]: 簽章
   * @param data byte[]: 資料
   * @return boolean: true: 驗證成功; false: 驗證失敗
   **/
  public static synchronized boolean verifyDSASignature(PublicKey pubkey,
                                                        byte []signature,
                                                        byte []data) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "verifyDSASignature()");
    }

    // A null signature, data or key yields false before any crypto object is created, so callers
    // never see an exception for missing input.
    if (signature == null || data == null) {

      return false;
    }

    if (pubkey == null) {

      return false;
    }

    try {

      // A new Signature is made per call and fed the whole data array once before verify compares
      // it with the given signature bytes.
      Signature sign = Signature.getInstance("DSA");
      sign.initVerify(pubkey);
      sign.update(data);

      return sign.verify(signature);

    } catch (Exception e) {

      // Any failure here (unknown algorithm, key of the wrong type, malformed signature) is logged
      // and mapped to false, the same answer as a mismatch.
      if (Constants.LOG_ERROR) {
        SDKLog.e(TAG, e.toString());
      }
    }

    return false;
  }

  /**
   * getLaunchMode: 取得LaunchMode
   * @param activity Activity 要取得LaunchMode的Activity
   * @return int: 0(Standard)/1(singleTop)/2(singleTask)/3(singleInstance)
   **/
  public static int getLaunchMode(Activity activity)
      throws PackageManager.NameNotFoundException {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getLaunchMode()");
    }

    // Flags of 0 are enough because only launchMode is read; NameNotFoundException reaches the
    // caller if the component is not declared in the package.
    ActivityInfo activityInfo = activity.getPackageManager()
        .getActivityInfo(activity.getComponentName(), 0);

    return activityInfo.launchMode;
  }

  /**
   * getLaunchMode: 取得LaunchMode
   * @param packageContext Context 用來取得ActivityInfo的Context
   * @param cls Class 要取得LaunchMode的Activity
   * @return int: 0(Standard)/1(singleTop)/2(singleTask)/3(singleInstance)
   **/
  public static int getLaunchMode(Context packageContext, Class cls)
      throws PackageManager.NameNotFoundException {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getLaunchMode()");
    }

    // Builds the component from the context's package and the class name, so cls must be an
    // activity declared in that package for the lookup to succeed.
    ComponentName componentName = new ComponentName(packageContext, cls);

    ActivityInfo activityInfo = packageContext.getPackageManager()
        .getActivityInfo(componentName, 0);

    return activityInfo.launchMode;
  }

  /**
   * checkValidAM: 檢查AM的存在及版本
   * @param context Context: 呼叫端的Context
   * @param amVersionCode int: AM版本號
   **/
  public static void checkValidAM(Context context, int amVersionCode)
    throws AMNotFoundException, AMNeedUpdateException {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "checkValidAM()");
    }

    PackageManager applicationPackageManager = context.getPackageManager();

    PackageInfo amPackageInfo = null;

    try {

      // GET_SIGNATURES is requested so the signing certificates can be compared below; a package
      // that is not installed becomes AMNotFoundException.
      amPackageInfo = applicationPackageManager.getPackageInfo(
                                            net.renvifen.hamiapps.sdk.Constants.AM_PACKAGE_NAME,
                                            PackageManager.GET_SIGNATURES);

    } catch (PackageManager.NameNotFoundException nfe) {

      if (Constants.LOG_ERROR) {
        SDKLog.e(TAG, nfe.toString());
      }

      throw new AMNotFoundException();
    }

    boolean signatureVerified = false;

    // Accepts the package if any one of its signatures, in character form, equals
    // Constants.SIGNATURE exactly; order of signatures does not matter and the loop stops at the
    // first match.
    for(int count = 0; count < amPackageInfo.signatures.length; count++) {

      String signature = amPackageInfo.signatures[count].toCharsString();

      if(signature.compareTo(net.renvifen.hamiapps.sdk.Constants.SIGNATURE) == 0) {

        signatureVerified = true;

        break;
      }
    }

    // A package with the expected name but no matching signature is treated the same as an absent
    // one.
    if(signatureVerified == false) {

      throw new AMNotFoundException();
    }

    // A negative amVersionCode skips the version check; otherwise, e.g. required 5 with installed
    // 4, AMNeedUpdateException is thrown, while installed 5 or higher passes.
    if (amVersionCode >= 0 && amPackageInfo.versionCode < amVersionCode) {

      throw new AMNeedUpdateException();
    }
  }

  /**
   * getIMEI: 取得裝置的IMEI
   * @param context Context: 呼叫端的Context
   * @return String: IMEI
   **/
  public static String getIMEI(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getIMEI()");
    }

    // The permission is checked against this process's own pid and uid, and a denial returns null
    // instead of letting the TelephonyManager call fail.
    int permStateREAD_PHONE_STATE = context.checkPermission(android.Manifest.permission.READ_PHONE_STATE,
                                                            android.os.Process.myPid(),
                                                            android.os.Process.myUid());
    if (PackageManager.PERMISSION_GRANTED != permStateREAD_PHONE_STATE) {

      return null;
    }

    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    if (null == tm) {

      return null;
    }

    return tm.getDeviceId();
  }

  /**
   * getIMSI: 取得SIM卡的IMSI
   * @param context Context: 呼叫端的Context
   * @return String: IMSI
   **/
  public static String getIMSI(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getIMSI()");
    }

    // Same READ_PHONE_STATE gate as getIMEI; a null result can mean no permission, no telephony
    // service or no subscriber id.
    int permStateREAD_PHONE_STATE = context.checkPermission(android.Manifest.permission.READ_PHONE_STATE,
                                                            android.os.Process.myPid(),
                                                            android.os.Process.myUid());
    if (PackageManager.PERMISSION_GRANTED != permStateREAD_PHONE_STATE) {

      return null;
    }

    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    if (null == tm) {

      return null;
    }

    return tm.getSubscriberId();
  }

  /**
   * getMCC: 取得裝置的行動國碼(Mobile Country Code)
   * @param context Context: 呼叫端的Context
   * @return String: MCC
   **/
  public static String getMCC(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getMCC()");
    }

    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    if(null == tm) {

      return null;
    }

    // Only a GSM phone type is handled; any other type returns null even when an operator string
    // exists.
    if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

      String netStr = tm.getNetworkOperator();

      if(null == netStr || netStr.length() < 1) {

        return null;
      }

      // The operator string packs country code then network code, so for "12345" the first three
      // characters "123" are returned.
      return netStr.substring(0, 3);

    } else {

      return null;
    }
  }

  /**
   * getMNC: 取得裝置的行動網路國碼(Mobile Network Code)
   * @param context Context: 呼叫端的Context
   * @return String: MNC
   **/
  public static String getMNC(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getMNC()");
    }

    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    if(null == tm) {

      return null;
    }

    // No phone-type check here, unlike getMCC.
    String netStr = tm.getNetworkOperator();

    // At least four characters are needed so the network code is not empty; for "12345" everything
    // after index 3, "45", is returned.
    if(null == netStr || netStr.length() < 4) {

      return null;
    }

    return netStr.substring(3);
  }

  /**
   * getCID: 取得裝置當前所在的基地台CID
   * @param context Context: 呼叫端的Context
   * @return String: CID
   **/
  public static String getCID(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getCID()");
    }

    // Either coarse or fine location permission is enough; fine is only checked when coarse is
    // denied, and null is returned when both are.
    int permStateACCESS_COARSE_LOCATION = context.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.os.Process.myPid(),
        android.os.Process.myUid());

    if (PackageManager.PERMISSION_GRANTED != permStateACCESS_COARSE_LOCATION) {

      int permStateACCESS_FINE_LOCATION = context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
          android.os.Process.myPid(),
          android.os.Process.myUid());

      if (PackageManager.PERMISSION_GRANTED != permStateACCESS_FINE_LOCATION) {

        return null;
      }
    }

    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    if(null == tm) {

      return null;
    }

    if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

      CellLocation cellLocation = tm.getCellLocation();

      // The instanceof test already excludes null; only a GSM cell location carries a cell id, so
      // any other kind yields null.
      if (cellLocation != null && cellLocation instanceof GsmCellLocation) {

        GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;

        // The int cell id is returned as decimal text unchanged, including any negative value the
        // platform reports.
        return Integer.toString(gsmCellLocation.getCid());

      } else {

        return null;
      }

    } else {

      return null;
    }
  }

  /**
   * getLAC: 取得裝置當前所在的基地台LAC
   * @param context Context: 呼叫端的Context
   * @return String: LAC
   **/
  public static String getLAC(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getLAC()");
    }

    // Same permission gate as getCID: coarse or fine location, else null.
    int permStateACCESS_COARSE_LOCATION = context.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.os.Process.myPid(),
        android.os.Process.myUid());

    if (PackageManager.PERMISSION_GRANTED != permStateACCESS_COARSE_LOCATION) {

      int permStateACCESS_FINE_LOCATION = context.checkPermission(android.Manifest.permission.ACCESS_FINE_LOCATION,
          android.os.Process.myPid(),
          android.os.Process.myUid());

      if (PackageManager.PERMISSION_GRANTED != permStateACCESS_FINE_LOCATION) {

        return null;
      }
    }

    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    if(null == tm) {

      return null;
    }

    if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {

      CellLocation cellLocation = tm.getCellLocation();

      if (cellLocation != null && cellLocation instanceof GsmCellLocation) {

        GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;

        // Returns the location area code of the current GSM cell as decimal text, taken from the
        // same cell location that getCID reads.
        return Integer.toString(gsmCellLocation.getLac());

      } else {

        return null;
      }

    } else {

      return null;
    }
  }

  /**
   * Maps the numeric network type from TelephonyManager to a fixed label, or returns null when the
   * telephony service is unavailable.
   */
  public static String getMobileNetworkType(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getMobileNetworkType()");
    }

    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

    if(null == tm) {

      return null;
    }

    // Any type not listed, including newer ones, is reported as "OTHERS".
    int networkTypeCode = tm.getNetworkType();

    if (networkTypeCode == TelephonyManager.NETWORK_TYPE_GPRS) {

      return "GPRS";

    } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_EDGE) {

      return "EDGE";

    } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_UMTS) {

      return "UMTS";

    } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_1xRTT) {

      return "1xRTT";

    } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_CDMA) {

      return "CDMA";

    } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_EVDO_0) {

      return "EVDO_0";

    } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_EVDO_A) {

      return "EVDO_A";

    } else if (networkTypeCode == TelephonyManager.NETWORK_TYPE_UNKNOWN) {

      return "UNKNOWN";

    } else {

      return "OTHERS";
    }
  }

  /**
   * getDisplayWidth: 取得顯示長度(實體畫素: physical pixels)
   * @param context Context: 呼叫端的Context
   * @return int: 長度
   **/

  public static int getDisplayWidth(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getDisplayWidth()");
    }

    // Reads the default display's current size, which swaps with screen rotation.
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display dd = wm.getDefaultDisplay();
    int tempWidth = dd.getWidth();
    int tempHeigh = dd.getHeight();
    int displayWidth;

    // Returns the shorter side whatever the orientation, so 800x480 and 480x800 both give 480.
    if(tempWidth > tempHeigh){
    	displayWidth = tempHeigh;	
    }else{
      	displayWidth = tempWidth;
    }
    return displayWidth;
  }

  /**
   * getDisplayHeight: 取得顯示高度(實體畫素: physical pixels)
   * @param context Context: 呼叫端的Context
   * @return int: 高度
   **/
  public static int getDisplayHeight(Context context) {

    if (Constants.LOG_DEBUG) {
      SDKLog.d(TAG, "getDisplayHeight()");
    }

    // Uses the same display size reading as getDisplayWidth.
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display dd = wm.getDefaultDisplay();
    int tempWidth = dd.getWidth();
    int tempHeigh = dd.getHeight();
    int displayHeigh;
	
    // Returns the longer side whatever the orientation, so 800x480 and 480x800 both give 800;
    // equal sides return that value.
    if( tempHeigh < tempWidth){
    	displayHeigh = tempWidth;	
    }else{
      	displayHeigh = tempHeigh;
    }
    return displayHeigh;
  }

}//end of net.renvifen.hamiapps.sdk.utility.MiscUtility
