/*
 * Checks whether the running app holds a license, either from a signed result returned by an
 * activity in the AM package and verified against a DSA public key, or from licenses read locally
 * through LicenseUtility. Local checks run either blocking on the caller's thread, or as a
 * LocalLicenseTask submitted to a cached thread pool while a 10 second TimeoutRunnable waits on a
 * HandlerThread. mTasksInProgress ties these together: the timeout and postResult both report only
 * while the task is still in the set, and then remove it. Call destroy to stop both threads.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.exception.NoIMEIException;
import net.renvifen.hamiapps.sdk.license.LicenseInfo;
import net.renvifen.hamiapps.sdk.license.LicenseUtility;
import net.renvifen.hamiapps.sdk.license.LocalLicenseCallback;
import net.renvifen.hamiapps.sdk.license.RequestCallback;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class LicenseService {
    private static final String TAG = LicenseService.class.getSimpleName();
    
    private static final int MIN_AM_VERSION = 3;
    /**
     * Delay in milliseconds (10 s) for startTimeout; it bounds only the wait before the executor
     * starts the task, because LocalLicenseTask.run clears the timeout as its first step.
     */
    private static final int TIMEOUT = 10*1000;
    
    private final Context mContext;
    private final String mPackageName;
    
    private ExecutorService mExecutorService;
    private Handler mHandler;
    
    /**
     * Requests not yet reported. The timeout and postResult both run on the mHandler thread and
     * check membership before calling back, so each request gets at most one callback from them.
     */
    private final Set<Runnable> mTasksInProgress = new HashSet<Runnable>();
    
    /**
     * Runs on the mHandler thread once TIMEOUT passes without the task starting; it reports error
     * code 1 for a still-pending LocalLicenseTask and drops it from the set, so any later
     * postResult from that task is ignored.
     */
    private class TimeoutRunnable implements Runnable {
        private Runnable mTask;
        
        public TimeoutRunnable(Runnable task) {
            mTask = task;
        }
        
        public void run() {
            if (Constants.LOG_DEBUG) SDKLog.d(TAG, "timeout()");
            
            if (mTasksInProgress.contains(mTask)) {
                if (mTask instanceof LocalLicenseTask) {
                    LocalLicenseTask licenseTask = (LocalLicenseTask) mTask;
                    licenseTask.mRequestCallback.onError(licenseTask.mNonce, 1);
                }
            }

            finishTask(mTask);
            // With the reference cleared, a second run would only call contains(null) and
            // finishTask(null), which change nothing.
            mTask = null;
        }
    }
    
    private void startTimeout(TimeoutRunnable timeoutRunnable) {
        mHandler.postDelayed(timeoutRunnable, TIMEOUT);
    }
    
    private void clearTimeout(TimeoutRunnable timeoutRunnable) {
        mHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * One asynchronous check run on the executor; it mirrors hasLocalLicense(boolean) but turns
     * every outcome into a postResult call: error 2 for AMNotFoundException, 3 for
     * AMNeedUpdateException, 4 when licenses exist but no IMEI is stored, otherwise a plain true
     * or false result.
     */
    private class LocalLicenseTask implements Runnable {
        public String mNonce;
        public boolean mPassOnUnavailableNetwork;
        public RequestCallback mRequestCallback;
        /**
         * Set by hasLocalLicense after construction and before submission, so run never sees it
         * null.
         */
        public TimeoutRunnable mTimeoutRunnable;
        
        public LocalLicenseTask(String nonce, boolean passOnUnavailableNetwork, RequestCallback requestCallback) {
            mNonce = nonce;
            mPassOnUnavailableNetwork = passOnUnavailableNetwork;
            mRequestCallback = requestCallback;
        }
        
        //isError, errorCode, valid
        private void postResult(final boolean isError, final int errorCode, final boolean result) {
            //deliver the result on the handler's background thread
            mHandler.post(new Runnable() {
                public void run() {
                    if (mTasksInProgress.contains(LocalLicenseTask.this)) {
                        // The cast holds because the only entry point that creates tasks accepts a
                        // LocalLicenseCallback.
                        LocalLicenseCallback callback = (LocalLicenseCallback) mRequestCallback;
                        
                        if (isError == false) {
                            callback.onResult(mNonce, result);
                        }
                        else
                            callback.onError(mNonce, errorCode);
                        
                        finishTask(LocalLicenseTask.this);
                    }
                }
            });
        }
        
        public void run() {
            // Cancels the pending timeout as soon as the task starts; from here on only postResult
            // can report, however long the AM checks take.
            clearTimeout(mTimeoutRunnable);
            
            try {
                MiscUtility.checkValidAM(mContext, MIN_AM_VERSION);

                //Pass when network is not available
                if (mPassOnUnavailableNetwork) {
                    String DatsNetwork = LicenseUtility.getDataNetwork(mContext);  
                    // A null, empty or "NONE" network type counts as offline, so the check passes
                    // with true without reading any licenses.
                    if (DatsNetwork==null || DatsNetwork.length()<=0 || DatsNetwork.equals("NONE")) {
                        postResult(false, 0, true);
                        return;
                    }
                }
                
                ArrayList<LicenseInfo> licenses = null;
                licenses = LicenseUtility.getLicenseInfo(mContext, mPackageName, 0);

                // An empty list means no license and is reported as a result of false, not as an
                // error.
                if (licenses.size() > 0) {
                    String IMEI = null;
                    
                    // Reads the static IMEI under the LicenseUtility class lock, so it sees a
                    // value written under that same lock.
                    synchronized(LicenseUtility.class) {
                        IMEI = LicenseUtility.sIMEI;
                    }

                    if (IMEI==null || IMEI.length() <= 0) {
                        postResult(true, 4, false);
                        return;
                    }
                    
                    if (LicenseUtility.verifyLicense(mPackageName, IMEI, licenses)) {
                        postResult(false, 0, true);
                    } else {
                        postResult(false, 0, false);
                    }
                } else {
                    postResult(false, 0, false);
                }
            } catch (AMNotFoundException e) {
                if (Constants.LOG_ERROR) SDKLog.e(TAG, e.toString());

                postResult(true, 2, false);
            } catch (AMNeedUpdateException e) {
                if (Constants.LOG_ERROR) SDKLog.e(TAG, e.toString());

                postResult(true, 3, false);
            }
        }
    }
    
    /**
     * Registers the task before submitting it, so a worker that finishes at once still finds it in
     * the set when its posted result runs.
     */
    private void runTasks(Runnable task) {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "runTask()");
        
        mTasksInProgress.add(task);
        mExecutorService.submit(task);
    }
    
    private synchronized void finishTask(Runnable task) {
        mTasksInProgress.remove(task);
    }
    
    /**
     * Starts a dedicated HandlerThread whose looper runs the timeouts and result callbacks; it and
     * the thread pool live until destroy.
     */
    public LicenseService(Context context) {
        mContext = context;
        mPackageName = mContext.getPackageName();
        
        mExecutorService = Executors.newCachedThreadPool();
        
        HandlerThread handlerThread = new HandlerThread("background thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }
    
    /**
     * Builds an explicit intent for the AM license activity; the Bundle it returns through
     * startActivityForResult is what hasValidLicense checks. License type 0 matches the type used
     * by the local checks.
     */
    public static Intent getRemoteLicenseCheckIntent(Context context) {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "getRemoteLicenseCheckIntent()");
        
        Intent intent = new Intent();
        
        intent.setClassName(Constants.AM_PACKAGE_NAME, Constants.AM_LICENSE_ACTIVITY);
        intent.setAction(Constants.ACTION_CHECK_LICENSE);
        intent.putExtra(Constants.KEY_STRING_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(Constants.KEY_INT_SDK_VERSION, Constants.VERSION);
        intent.putExtra(Constants.KEY_INT_LICENSE_TYPE, 0);
        
        return intent;
    }    
    
    /**
     * Check the returned license data and its signature.
     * 
     * @param bundle Result returned from startActivityForResult()
     * @return true if the data and signature are not tampered, and the license 
     * is valid for this package.
     */
    public static boolean hasValidLicense(Context context, Bundle bundle) {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "hasValidLicense()");
        
        if (bundle == null || context == null) {
            return false;
        }

        String licenseData = bundle.getString(Constants.KEY_STRING_LICENSE_DATA);
        String signature = bundle.getString(Constants.KEY_STRING_LICENSE_SIGNATURE);
        // The IMEI comes from the same bundle and may be null; it is passed on to isValid
        // unchecked.
        String IMEI = bundle.getString(Constants.KEY_STRING_IMEI);
        
        if (licenseData == null || signature == null) {
            return false;
        }
        
        // The signature is hex text decoded to bytes and checked over licenseData encoded with the
        // platform default charset; only a matching signature leads to parsing.
        if (MiscUtility.verifyDSASignature(Constants.PUBLIC_KEY, 
                MiscUtility.hexStringToByteArray(signature), licenseData.getBytes())) {
            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.parse(licenseData);

            return licenseInfo.isValid(context.getPackageName(), IMEI, 0);
        }
        else {
            return false;
        }
    }
    
    /**
     * Check the local AM for a valid license.
     * 
     * @param requestCallback Callback for this request.
     */
    public synchronized void hasLocalLicense(String nonce, boolean passOnUnavailableNetwork, LocalLicenseCallback requestCallback) {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "hasLocalLicense()");
        
        // Both are required because the task and its timeout report through requestCallback, keyed
        // by nonce.
        if (nonce == null || requestCallback == null) {
            throw new IllegalArgumentException();
        }
        
        // Order matters: the timeout is armed and linked to the task before submission, so a task
        // that starts at once can cancel it.
        LocalLicenseTask localLicenseTask = new LocalLicenseTask(nonce, passOnUnavailableNetwork, requestCallback);
        TimeoutRunnable timeoutRunnable = new TimeoutRunnable(localLicenseTask);
        startTimeout(timeoutRunnable);
        localLicenseTask.mTimeoutRunnable = timeoutRunnable;
        
        runTasks(localLicenseTask);
    }

    /**
     * Check the local AM for a valid license.
     * 
     * @param requestCallback Callback for this request.
     */
    public synchronized  void hasLocalLicense(String nonce, LocalLicenseCallback requestCallback) {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "hasLocalLicense()");
        
        // Defaults to failing the check when offline rather than passing it.
        hasLocalLicense(nonce, false, requestCallback);
    }
    
    /**
     * Check the local AM for a valid license.
     * 
     * @param passOnUnavailableNetwork if true, this app pass the license checking when no network is available.
     * @throws NoIMEIException if licenses exist but no IMEI is available.
     */
    public boolean hasLocalLicense(boolean passOnUnavailableNetwork) throws AMNotFoundException, AMNeedUpdateException, NoIMEIException {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "hasLocalLicense()");

        MiscUtility.checkValidAM(mContext, MIN_AM_VERSION);
            
        //Pass when network is not available
        if (passOnUnavailableNetwork) {
            String DatsNetwork = LicenseUtility.getDataNetwork(mContext);  
            if (DatsNetwork==null || DatsNetwork.length()<=0 || DatsNetwork.equals("NONE")) {
                return true;
            }
        }

        ArrayList<LicenseInfo> licenses = null;
        licenses = LicenseUtility.getLicenseInfo(mContext, mPackageName, 0);
                
        if (licenses.size() > 0) {
            String IMEI = null;
            
            synchronized(LicenseUtility.class) {
                IMEI = LicenseUtility.sIMEI;
            }
            if (IMEI==null || IMEI.length() <= 0) throw new NoIMEIException();
                
            if (LicenseUtility.verifyLicense(mPackageName, IMEI, licenses)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check the local AM for a valid license.
     * 
     * @throws NoIMEIException if licenses exist but no IMEI is available.
     */
    public boolean hasLocalLicense() throws AMNotFoundException, AMNeedUpdateException, NoIMEIException {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "hasLocalLicense()");
        
        return hasLocalLicense(false);
    }
    
    /**
     * shutdownNow interrupts running tasks and quitting the looper drops pending timeouts and
     * results, so outstanding callback requests may never be answered; later calls that submit
     * tasks or post to the handler reuse these stopped objects.
     */
    public synchronized void destroy() {
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "destroy()");
        
        mExecutorService.shutdownNow();
        mHandler.getLooper().quit();
    }

}
