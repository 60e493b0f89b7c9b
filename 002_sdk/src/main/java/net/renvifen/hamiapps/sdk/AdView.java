/*
 * Shows a banner ad that a background thread fetches over HTTP: an "Ad Loading..." text until the
 * first image arrives, then the decoded image. The constructor builds both child views and a
 * UI-thread Handler, then starts a WorkThread that runs its own Looper; the two threads talk only
 * through Handler messages, and each side reads or replaces the other's handler reference under a
 * lock on the view instance. Window visibility changes and setTestMode are forwarded to the
 * worker. While visible, the worker repeatedly fetches ad info and its image and posts a Bundle
 * for the UI handler to display. A click reports feedback through the worker and opens the target
 * URL. The owner must call destroy() to stop the worker's Looper and recycle the bitmap.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import net.renvifen.hamiapps.sdk.ad.AdImageView;
import net.renvifen.hamiapps.sdk.ad.AdInfo;
import net.renvifen.hamiapps.sdk.ad.AdTextView;
import net.renvifen.hamiapps.sdk.ad.AdsManager;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * A LinearLayout that stacks an image child and a text child, both filling the parent. Only one of
 * them is visible once an ad has arrived. Fields touched by both threads are mainly the two
 * handler references, and those are accessed under synchronized(AdView.this).
 */
public class AdView extends LinearLayout {

    /** Debugging tag. */
    private static final String TAG = AdView.class.getSimpleName();
    
    /** An base number of Message instance which belongs to this thread. */
    private static final int M_BASE = 5000;
    
    /** M_UPDATE_UI event. */
    private static final int M_UPDATE_UI = M_BASE + 2;

    /** M_WORK_THREAD_RUNNING event. */
    private static final int M_WORK_THREAD_RUNNING = M_BASE + 3;

    /**
     * Bundle keys shared by the worker, which builds the Bundle for M_UPDATE_UI, and by the UI
     * handler and click listener, which read it.
     */
    private static final String KEY_IMAGE = "IMAGE";
    private static final String KEY_TARGET_URL = "TARGET_URL";
    private static final String KEY_FEEDBACK_URL = "FEEDBACK_URL";
    
    /**
     * Hidden (GONE) until the first ad Bundle arrives, after which it shows the decoded bitmap.
     */
    private AdImageView mImageView;
    private TextView mTextView;
    /**
     * Attached to mImageView; it reads the current mData, so a click always acts on the ad being
     * shown.
     */
    private OnClickListener mOnClickImageView;
    /**
     * Bound to the Looper of the thread that runs the constructor; destroy() sets it to null,
     * after which the worker's null check stops it posting display updates.
     */
    private Handler mUIHandler;
    /**
     * Null until WorkThread.run() creates it, and null again after destroy(); every sender checks
     * it inside the same lock before posting.
     */
    private Handler mWorkHandler;
    /**
     * Last window visibility as a View constant (VISIBLE, INVISIBLE or GONE), not the worker's
     * STATE_ values; it is replayed to the worker once that thread reports it is running.
     */
    private int mState;
    /**
     * The test mode the app asked for; it is sent to the worker on change or with the
     * M_WORK_THREAD_RUNNING replay.
     */
    private boolean mTestMode;
    /**
     * Bundle of the ad now on screen; null means the loading text is still showing and clicks do
     * nothing.
     */
    private Bundle mData;
    /**
     * Bitmap currently set on mImageView; it is recycled before a new one replaces it and again in
     * destroy().
     */
    private Bitmap mBitmap;
    
    /**
     * Runs a private Looper and does all network I/O there, one message at a time, so a slow
     * request delays any visibility, test-mode or click messages queued behind it. Its message
     * codes reuse the value 5000 as a base and overlap the outer codes (5002, 5003), but each set
     * is only ever posted to its own handler.
     */
    private class WorkThread extends Thread {
        /** Debugging tag. */
        private static final String TAG = "ADView::WorkThread";

        /**
         * Base endpoints ending in '?', so the first query parameter is appended directly and the
         * rest are joined with '&'.
         */
        private static final String ADINFO_URL = "https://ads-server.example/AdaClient/AdControlForAP?";
        private static final String ADFEEDBACK_URL = "https://ads-server.example/AdaClient/apbn_click?";

        /**
         * Query parameter names used when building the ad-info and feedback URLs.
         */
        private static final String CTID_PARAMETER = "ctid";
        private static final String CHID_PARAMETER = "chid";
        private static final String TESTMODE_PARAMETER = "testmode";
        private static final String VERSION_PARAMETER = "version";
        private static final String PACKAGE_NAME_PARAMETER = "appname";
        private static final String IMSI_PARAMETER = "imsi";
        private static final String LAC_PARAMETER = "lac";
        private static final String CID_PARAMETER = "cellid";
        private static final String PUBLISHER_ID_PARAMETER = "pid";
        
        /**
         * An base number of Message instance which belongs to this thread.
         */
        private static final int M_BASE = 5000;

        /** M_VISIBLE_EVENT event. */
        public static final int M_VISIBLE_EVENT = M_BASE + 1;

        /** M_INVISIBLE_EVENT event. */
        public static final int M_INVISIBLE_EVENT = M_BASE + 2;

        /** M_UPDATE_DATA_EVENT event. */
        public static final int M_UPDATE_DATA_EVENT = M_BASE + 3;

        /** M_CLICK_EVENT event. */
        public static final int M_CLICK_EVENT = M_BASE + 4;

        /** M_TESTMODE_EVENT event. */
        public static final int M_TESTMODE_EVENT = M_BASE + 5;

        public static final int M_SIZE_CHANGE_EVENT = M_BASE + 6;
        
        /**
         * Delay in milliseconds before the next refresh when a fetch fails; a successful fetch
         * uses the server interval instead.
         */
        public static final int DEFAULT_REFRESH_INTERVAL = (20 * 1000); // 20 sec
        
        /**
         * Worker-side visibility; it starts as UNKNOWN so update requests are ignored until a
         * visible event arrives.
         */
        public static final int STATE_UNKNOWN = 0;
        public static final int STATE_VISIBLE = 1;
        public static final int STATE_INVISIBLE = 2;

        // Parameter lists
        private String mPackageName;
        /**
         * Device and app values filled in run() and used only to build request URLs; an empty or
         * null value leaves its parameter out of the ad-info request.
         */
        private String mIMSI;
        private String mCID;
        private String mLAC;

        /**
         * Shadows AdView.mState inside this class; the work handler reads and writes only this
         * copy.
         */
        private int mState;
        /**
         * Worker copy of test mode; whenever it changes, mNextUpdateTime is reset so the next
         * update fetches right away.
         */
        private boolean mTestMode;
        /**
         * SystemClock.elapsedRealtime() deadline in milliseconds before which update requests are
         * dropped; 0 lets the next request fetch.
         */
        private long mNextUpdateTime;
        
        public WorkThread() {
            if (Constants.LOG_DEBUG) {
                SDKLog.d(TAG, "WorkThread()");
            }
            mState = STATE_UNKNOWN;
            mTestMode = false;
            mNextUpdateTime = 0;
        }
        
        /**
         * Fire-and-forget GET of a click-feedback URL: the response body is only logged, and
         * protocol or I/O errors are logged and swallowed, so a failed report is never retried.
         */
        private void sendAdFeedback(String URL) {
            if (Constants.LOG_DEBUG) {
                SDKLog.d(TAG, "sendAdFeedback()");
            }
            // A null or empty URL sends nothing.
            if ((URL == null) || (URL.length() <= 0)) return;
            if (Constants.LOG_DEBUG) {
                SDKLog.d(TAG, "URL=" + URL);
            }
            HttpClient client = null;
            try {
                final int DEFAULT_TIMEOUT = 10 * 1000; // 10 seconds
                HttpParams httpParameters = new BasicHttpParams();
                // Stale-connection checks off, with 10 s limits both for connecting and for
                // waiting on each socket read.
                HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
                HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT);
                client = new DefaultHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(URL);
                HttpResponse response = client.execute(httpget);
                int code = response.getStatusLine().getStatusCode();
                switch (code) {
                case HttpStatus.SC_OK:
                    HttpEntity entity = response.getEntity();
                    String responseData = EntityUtils.toString(entity);
                    if (Constants.LOG_DEBUG) {
                        SDKLog.d(TAG, "responseData=" + responseData);
                    }
                    break;
                }
            } catch (ClientProtocolException e) {
                if (Constants.LOG_ERROR) {
                    SDKLog.d(TAG, e.toString());
                }
            } catch (IOException e) {
                if (Constants.LOG_ERROR) {
                    SDKLog.d(TAG, e.toString());
                }
            } finally {
                // Each call builds its own client, so shutting down its connection manager here
                // frees the connection whether the request succeeded or threw.
                if (null != client) {
                    client.getConnectionManager().shutdown();
                    client = null;
                }
            }
        }
        
        /**
         * Downloads the ad image bytes. It returns them only for HTTP 200 with a non-empty body;
         * any other status, an empty body, a null or empty URL, or an exception gives null.
         */
        private byte[] getImage(String imageURL) {
            if (Constants.LOG_DEBUG) {
                SDKLog.d(TAG, "getRemoteImage()");
            }
            if ((imageURL == null) || (imageURL.length() <= 0)) return null;
            HttpClient client = null;
            try {
                final int DEFAULT_TIMEOUT = 10 * 1000; // 10 seconds
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
                HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT);
                client = new DefaultHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(imageURL);
                HttpResponse response = client.execute(httpget);
                int code = response.getStatusLine().getStatusCode();
                switch (code) {
                case HttpStatus.SC_OK:
                    HttpEntity entity = response.getEntity();
                    byte[] buf = EntityUtils.toByteArray(entity);
                    if (null != buf && buf.length > 0) {
                        return buf;
                    }
                    break;
                }
            } catch (ClientProtocolException e) {
                if (Constants.LOG_ERROR) {
                    SDKLog.d(TAG, e.toString());
                }
            } catch (IOException e) {
                if (Constants.LOG_ERROR) {
                    SDKLog.d(TAG, e.toString());
                }
            } finally {
                if (null != client) {
                    client.getConnectionManager().shutdown();
                    client = null;
                }
            }
            
            return null;
        }
        
        /**
         * Asks the server for the next ad. For package com.foo, no publisher id, and no IMSI, LAC
         * or cell id, the query is
         * appname=com.foo&version=android-<Constants.VERSION>&pid=&testmode=0. It returns null on
         * any non-200 status, empty body, exception or AdInfo that fails isValid().
         */
        private AdInfo getAdInfo() {
            if (Constants.LOG_DEBUG) {
                SDKLog.d(TAG, "getAdInfo()");
            }
            StringBuilder URL = new StringBuilder();
            URL.append(ADINFO_URL);
            URL.append(PACKAGE_NAME_PARAMETER).append("=").append(mPackageName);
            URL.append("&").append(VERSION_PARAMETER).append("=").append("android-");
            URL.append(Constants.VERSION);
            String publisherId = AdsManager.getPublisherId();
            // The pid key is always sent, with an empty value when no publisher id is set.
            URL.append("&").append(PUBLISHER_ID_PARAMETER).append("=");
            if ((null != publisherId) && (publisherId.length() > 0)) {
                URL.append(publisherId);
            }
            // IMSI
            if ((mIMSI != null) && (mIMSI.length() > 0)) {
                URL.append("&").append(IMSI_PARAMETER).append("=").append(mIMSI);
            }
            // LAC
            if ((mLAC != null) && (mLAC.length() > 0)) {
                URL.append("&").append(LAC_PARAMETER).append("=").append(mLAC);
            }
            // CID
            if ((mCID != null) && (mCID.length() > 0)) {
                URL.append("&").append(CID_PARAMETER).append("=").append(mCID);
            }
            // TestMode
            if (mTestMode) {
                URL.append("&").append(TESTMODE_PARAMETER).append("=1");
            } else {
                URL.append("&").append(TESTMODE_PARAMETER).append("=0");
            }

            if (Constants.LOG_DEBUG) {
                SDKLog.d(TAG, "URL=" + URL.toString());
            }

            HttpClient client = null;
            try {
                final int DEFAULT_TIMEOUT = 10 * 1000; // 10 seconds
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
                HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParameters, DEFAULT_TIMEOUT);
                client = new DefaultHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(URL.toString());
                HttpResponse response = client.execute(httpget);
                int code = response.getStatusLine().getStatusCode();
                switch (code) {
                case HttpStatus.SC_OK:
                    HttpEntity entity = response.getEntity();
                    String responseData = EntityUtils.toString(entity);
                    if (Constants.LOG_DEBUG) {
                        SDKLog.d(TAG, "responseData=" + responseData);
                    }
                    // An empty body is treated as no ad and falls through to return null.
                    if ((null == responseData) || (responseData.length() <= 0)) {
                        break;
                    }
                    AdInfo adInfo = new AdInfo();
                    // AdInfo fills itself from the raw response text; only the isValid() check
                    // below decides whether it is used.
                    adInfo.parse(responseData);
                    if (Constants.LOG_DEBUG) {
                        SDKLog.d(TAG, "AdUrl=" + adInfo.getAdURL());
                        SDKLog.d(TAG, "FwdUrl=" + adInfo.getFwdURL());
                        SDKLog.d(TAG, "CtId=" + adInfo.getCtId());
                        SDKLog.d(TAG, "ChId=" + adInfo.getChId());
                        SDKLog.d(TAG, "Interval=" + adInfo.getInterval());
                    }
                    if (adInfo.isValid()) return adInfo;
                    break;
                }
            } catch (ClientProtocolException e) {
                if (Constants.LOG_ERROR) {
                    SDKLog.d(TAG, e.toString());
                }
            } catch (IOException e) {
                if (Constants.LOG_ERROR) {
                    SDKLog.d(TAG, e.toString());
                }
            } finally {
                if (null != client) {
                    client.getConnectionManager().shutdown();
                    client = null;
                }
            }

            return null;
        }
        
        /**
         * Sets up the worker's Looper and handler, announces readiness to the UI thread, gathers
         * the device parameters, then blocks in Looper.loop() until destroy() quits the Looper.
         */
        @Override
        public void run() {
            if (Constants.LOG_DEBUG) {
                SDKLog.d(TAG, "run()");
            }
            
            // Must come before the Handler is constructed so the Handler binds to this thread's
            // message queue rather than failing for lack of a Looper.
            Looper.prepare();
            // The handler is published under the same lock that senders and destroy() use, so none
            // of them sees a half-set reference.
            synchronized (AdView.this) {
                mWorkHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (Constants.LOG_DEBUG) {
                            if (msg.what == M_VISIBLE_EVENT) {
                                SDKLog.d(TAG, "handleMessage(), msg.what=M_VISIBLE_EVENT");
                            } else if (msg.what == M_INVISIBLE_EVENT) {
                                SDKLog.d(TAG, "handleMessage(), msg.what=M_INVISIBLE_EVENT");
                            } else if (msg.what == M_UPDATE_DATA_EVENT){
                                SDKLog.d(TAG, "handleMessage(), msg.what=M_UPDATE_DATA_EVENT");
                            } else if (msg.what == M_CLICK_EVENT){
                                SDKLog.d(TAG, "handleMessage(), msg.what=M_CLICK_EVENT");
                            } else if (msg.what == M_SIZE_CHANGE_EVENT){
                                SDKLog.d(TAG, "handleMessage(), msg.what=M_SIZE_CHANGE_EVENT");
                            } else {
                                SDKLog.d(TAG, "handleMessage(), msg.what=M_UNKNOWN_EVENT");
                            }
                        }
                        switch (msg.what) {
                        case M_VISIBLE_EVENT:
                            {
                                // Becoming visible always queues an update, but that update still
                                // honours mNextUpdateTime, so showing the view again within the
                                // refresh interval does not refetch.
                                mState = STATE_VISIBLE; // Visible
                                // msg.obj is a Boolean only when sent from the UI handler's
                                // M_WORK_THREAD_RUNNING replay; onWindowVisibilityChanged sends no
                                // object, so null leaves test mode unchanged.
                                Boolean b = (Boolean)msg.obj;
                                if ((null != b) && (mTestMode != b.booleanValue())) {
                                    mTestMode = b.booleanValue();
                                    mNextUpdateTime = 0;
                                }
                                synchronized (AdView.this) {
                                    if (mWorkHandler != null) {
                                        Message todo = new Message();
                                        todo.what = M_UPDATE_DATA_EVENT;
                                        mWorkHandler.sendMessage(todo);
                                    }
                                }
                            }
                            break;
                        case M_INVISIBLE_EVENT:
                            {
                                // No pending update is cancelled here; when the delayed update
                                // fires it returns early because the state is not visible, which
                                // also ends the refresh chain until the next visible event.
                                mState = STATE_INVISIBLE; // Invisible
                                Boolean b = (Boolean)msg.obj;
                                if ((null != b) && (mTestMode != b.booleanValue())) {
                                    mTestMode = b.booleanValue();
                                    mNextUpdateTime = 0;
                                }
                            }
                            break;
                        case M_TESTMODE_EVENT:
                            {
                                // Only an actual change forces a refresh, by zeroing the deadline
                                // and queueing an update; that update still does nothing unless
                                // the view is visible.
                                Boolean b = (Boolean)msg.obj;
                                if ((null != b) && (mTestMode != b.booleanValue())) {
                                    mTestMode = b.booleanValue();
                                    mNextUpdateTime = 0;
                                    synchronized (AdView.this) {
                                        if (mWorkHandler != null) {
                                            Message todo = new Message();
                                            todo.what = M_UPDATE_DATA_EVENT;
                                            mWorkHandler.sendMessage(todo);
                                        }
                                    }
                                }
                            }
                            break;
                        case M_CLICK_EVENT:
                            {
                                // The feedback URL was built by this thread during the update that
                                // produced the clicked ad.
                                String URL = (String) msg.obj;
                                if ((URL != null) && (URL.length() > 0)) {
                                    sendAdFeedback(URL);
                                }
                            }
                            break;
                        case M_UPDATE_DATA_EVENT:
                            {
                                // mState is not visible this time, just skip.
                                if (mState != STATE_VISIBLE) {
                                    // Returning here also skips rescheduling, so no refresh timer
                                    // keeps running while hidden.
                                    return;
                                }
                                // Next update time is not arrived, just skip.
                                final long nowTime = SystemClock.elapsedRealtime();
                                // Drops an update that arrives before the deadline, such as one
                                // queued by a visible event while a delayed refresh is still
                                // pending, so two fetches do not overlap in one interval.
                                if (nowTime < mNextUpdateTime) return;
                                // Process update
                                boolean result = false;
                                byte[] image = null;
                                AdInfo adInfo = getAdInfo();
                                if (adInfo != null) {
                                    image = getImage(adInfo.getAdURL());
                                    if (image != null) {
                                        result = true;
                                    }
                                }
                                    
                                // Holding the lock across the null checks and sends keeps
                                // destroy() from clearing a handler between the check and its use.
                                synchronized (AdView.this) {
                                    if (mUIHandler != null) {
                                        // On failure nothing is posted, so the screen keeps the
                                        // previous ad or the loading text.
                                        if (result) {
                                            String targetURL = adInfo.getFwdURL();
                                            String ctid = adInfo.getCtId();
                                            String chid = adInfo.getChId();
                                            // saving a data into client data
                                            Bundle data = new Bundle();
                                            data.putByteArray(KEY_IMAGE, image);
                                            data.putString(KEY_TARGET_URL, targetURL);
                                            // URL for ad feedback
                                            if ((targetURL != null) && (targetURL.length() > 0)) {
                                                StringBuilder URL = new StringBuilder();
                                                URL.append(ADFEEDBACK_URL);
                                                URL.append(PACKAGE_NAME_PARAMETER).append("=").append(mPackageName);
                                                String publisherId = AdsManager.getPublisherId();
                                                URL.append("&").append(PUBLISHER_ID_PARAMETER).append("=");
                                                if ((null != publisherId) && (publisherId.length() > 0)) {
                                                    URL.append(publisherId);
                                                }
                                                URL.append("&").append(VERSION_PARAMETER).append("=").append("android-");
                                                URL.append(Constants.VERSION);
                                                URL.append("&").append(CTID_PARAMETER).append("=").append(ctid);
                                                URL.append("&").append(CHID_PARAMETER).append("=").append(chid);
                                                // IMSI
                                                if ((mIMSI != null) && (mIMSI.length() >= 0)) {
                                                    URL.append("&").append(IMSI_PARAMETER).append("=").append(mIMSI);
                                                }
                                                data.putString(KEY_FEEDBACK_URL, URL.toString());
                                            }
                                            // Send event to UI thread
                                            Message todo = new Message();
                                            todo.what = M_UPDATE_UI;
                                            todo.obj = data;
                                            mUIHandler.sendMessage(todo);
                                        }
                                    }
                                    // The next refresh is scheduled whether this fetch succeeded
                                    // or not, unless destroy() has already cleared the handler.
                                    if (mWorkHandler != null) {
                                        Message todo = new Message();
                                        todo.what = M_UPDATE_DATA_EVENT;
                                        // Server interval is in seconds: an interval of 30 gives
                                        // 30000 ms; on failure the delay is
                                        // DEFAULT_REFRESH_INTERVAL, 20000 ms.
                                        long nextInterval = DEFAULT_REFRESH_INTERVAL;
                                        if (result) {
                                            // second to millisecond
                                            nextInterval = (adInfo.getInterval() * 1000);
                                        }
                                        // The deadline matches the delay of the message queued
                                        // next, so that message passes the deadline check while
                                        // any update arriving earlier is dropped.
                                        mNextUpdateTime = SystemClock.elapsedRealtime() + nextInterval;
                                        mWorkHandler.sendMessageDelayed(todo, nextInterval);
                                    }
                                }
                            }
                            break;
                        default:
                            super.handleMessage(msg);
                        }
                    }
                };

                // Tells the UI thread the worker can now take messages, so it can replay
                // visibility and test mode that changed before this point.
                if (mUIHandler != null) {
                    Message todo = new Message();
                    todo.what = M_WORK_THREAD_RUNNING;
                    mUIHandler.sendMessage(todo);
                }
            }

            // Background priority keeps network work from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND );
            // These run after the handler is published but before Looper.loop(), and queued
            // messages are only handled inside loop() on this same thread, so handlers always see
            // these fields set.
            mPackageName = mContext.getPackageName();
            mIMSI = MiscUtility.getIMSI(mContext);
            mCID = MiscUtility.getCID(mContext);
            mLAC = MiscUtility.getLAC(mContext);
            if (Constants.LOG_DEBUG) {
                SDKLog.d(TAG, "packageName=" + mPackageName);
                SDKLog.d(TAG, "IMSI=" + mIMSI);
                SDKLog.d(TAG, "CID=" + mCID);
                SDKLog.d(TAG, "LAC=" + mLAC);
            }

            // Blocks here processing messages until destroy() calls quit() on this Looper, which
            // lets run() return and the thread end.
            Looper.loop();
        }
    }

    /**
     * Application context used for the package name, the device lookups and starting the browser;
     * starting an activity from a non-activity context is why the click intent needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context mContext;
    
    /**
     * Drawing is left entirely to the superclass; this override only logs.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Constants.LOG_DEBUG) {
            SDKLog.d(TAG, "onDraw()");
        }
    }
    
    /**
     * Size is decided by LinearLayout in super.onMeasure; the mode and size decoding below only
     * feeds debug logging.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (Constants.LOG_DEBUG) {
            SDKLog.d(TAG, "onMeasure()");
        }
        
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        
        if (Constants.LOG_DEBUG) {
            if (wMode == MeasureSpec.EXACTLY) {
                SDKLog.d(TAG, "wMode=EXACTLY, width=" + width);
            } else if (wMode == MeasureSpec.AT_MOST) {
                SDKLog.d(TAG, "wMode=AT_MOST, width=" + width);
            } else if (wMode == MeasureSpec.UNSPECIFIED) {
                SDKLog.d(TAG, "wMode=UNSPECIFIED, width=" + width);
            }
            if (hMode == MeasureSpec.EXACTLY) {
                SDKLog.d(TAG, "hMode=EXACTLY, height=" + height);
            } else if (hMode == MeasureSpec.AT_MOST) {
                SDKLog.d(TAG, "hMode=AT_MOST, height=" + height);
            } else if (hMode == MeasureSpec.UNSPECIFIED) {
                SDKLog.d(TAG, "hMode=UNSPECIFIED, height=" + height);
            }
        }
    }
    
    /**
     * Records the new visibility and forwards it to the worker: VISIBLE becomes M_VISIBLE_EVENT,
     * while INVISIBLE and GONE both become M_INVISIBLE_EVENT. No test-mode object is attached.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (Constants.LOG_DEBUG) {
            if (visibility == View.GONE) {
                SDKLog.d(TAG, "onWindowVisibilityChanged(), visibility=GONE");
            } else if (visibility == View.INVISIBLE) {
                SDKLog.d(TAG, "onWindowVisibilityChanged(), visibility=INVISIBLE");
            } else if (visibility == View.VISIBLE) {
                SDKLog.d(TAG, "onWindowVisibilityChanged(), visibility=VISIBLE");
            } else {
                SDKLog.d(TAG, "onWindowVisibilityChanged(), visibility=" + visibility);
            }
        }
        
        // Stored even when the worker is not ready yet, so the M_WORK_THREAD_RUNNING replay can
        // send the latest value.
        mState = visibility;
        synchronized (AdView.this) {
            // Before the worker has published its handler, nothing is sent here; the replay covers
            // it later.
            if (mWorkHandler == null) return;

            Message todo = new Message();
            // 0 marks "no event" for any visibility value other than the three handled below.
            todo.what = 0;
            if (mState == View.VISIBLE)
                todo.what = WorkThread.M_VISIBLE_EVENT;
            else if (mState == View.INVISIBLE)
                todo.what = WorkThread.M_INVISIBLE_EVENT;
            else if (mState == View.GONE)
                todo.what = WorkThread.M_INVISIBLE_EVENT;
            if (todo.what != 0) {
                mWorkHandler.sendMessage(todo);
            }
        }
        
    }
    
    /**
     * Only logs; layout size changes do not trigger any ad refresh.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Constants.LOG_DEBUG) {
            SDKLog.d(TAG, "onSizeChanged(), w=" + w + ", h=" + h + ", oldw=" + oldw + ", oldh=" + oldh);
            SDKLog.d(TAG, "width=" + getWidth() + ", height=" + getHeight());
        }
    }
    
    public AdView(Context context) {
        this(context, null);
    }

    /**
     * Builds the children and the UI handler, then starts the worker last so its first message
     * finds a ready mUIHandler.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Constants.LOG_DEBUG) {
            SDKLog.d(TAG, "ADView()");
        }
        // The application context is kept rather than the given one; the children are still
        // created with the given context.
        mContext = context.getApplicationContext();
        mTestMode = false;
        mData = null;
        
        // Starts as GONE, so a worker that becomes ready before the window attaches is told the
        // view is invisible and fetches nothing.
        mState = View.GONE;
        // Handles display updates and the worker-ready replay on the constructing thread, the same
        // thread that owns the child views.
        mUIHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (Constants.LOG_DEBUG) {
                    if (msg.what == M_UPDATE_UI) {
                        SDKLog.d(TAG, "handleMessage(), msg.what=M_UPDATE_UI");
                    } else if (msg.what == M_WORK_THREAD_RUNNING){
                        SDKLog.d(TAG, "handleMessage(), msg.what=M_WORK_THREAD_RUNNING");
                    } else {
                        SDKLog.d(TAG, "handleMessage(), msg.what=M_UNKNOWN_EVENT");
                    }
                }
                switch (msg.what) {
                    case M_UPDATE_UI:
                        {
                            Bundle data = (Bundle) msg.obj;
                            if (data != null) {
                                // displays an image
                                if (AdView.this.mData == null) {
                                    // The first ad to arrive swaps the loading text for the image;
                                    // later ads only replace the bitmap.
                                    AdView.this.mTextView.setVisibility(View.GONE);
                                    AdView.this.mImageView.setVisibility(View.VISIBLE);
                                }
                                AdView.this.mData = data;
                                // The old bitmap is recycled before the new one is decoded and
                                // set, and both steps run on this thread, so the view never draws
                                // a recycled bitmap in between.
                                if (mBitmap != null) {
                                    mBitmap.recycle();
                                    System.gc();
                                    mBitmap = null;
                                }
                                byte[] img = AdView.this.mData.getByteArray(KEY_IMAGE);
                                // Decodes the bytes the worker checked to be non-empty.
                                mBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                                AdView.this.mImageView.setImageBitmap(mBitmap);
                           }
                        }
                        break;
                    case M_WORK_THREAD_RUNNING:
                        {
                            // Work thread is ready, and now synchronize its state.
                            if (mWorkHandler == null) return;

                            // Replays the current visibility with the same mapping as
                            // onWindowVisibilityChanged, and also attaches mTestMode, the only
                            // path that sends test mode together with visibility.
                            Message todo = new Message();
                            todo.what = 0;
                            if (mState == View.VISIBLE)
                                todo.what = WorkThread.M_VISIBLE_EVENT;
                            else if (mState == View.INVISIBLE)
                                todo.what = WorkThread.M_INVISIBLE_EVENT;
                            else if (mState == View.GONE)
                                todo.what = WorkThread.M_INVISIBLE_EVENT;
                            if (todo.what != 0) {
                                todo.obj = Boolean.valueOf(mTestMode);
                                mWorkHandler.sendMessage(todo);
                            }
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
             }
         };
            
         // Set behavior of this linear layout.
         setGravity(Gravity.CENTER);
         setBackgroundColor(Color.BLACK);
         // Click handling: report the click through the worker, then open the ad's target in a
         // browsable activity.
         mOnClickImageView = new OnClickListener() {
            public void onClick(View view) {
                if (Constants.LOG_DEBUG) {
                    SDKLog.d(TAG, "ImageView.onClick()");
                }
                // Clicks before the first ad arrives do nothing.
                if (AdView.this.mData == null) return;
                String feedbackURL = AdView.this.mData.getString(KEY_FEEDBACK_URL);
                if (Constants.LOG_DEBUG) {
                    SDKLog.d(TAG, "feedbackURL=" + feedbackURL);
                }
                // The feedback request goes to the worker so the network call stays off this
                // thread; it is skipped silently when the worker is not running.
                if ((feedbackURL != null) && (feedbackURL.length() > 0)) {
                    synchronized (AdView.this) {
                        if (mWorkHandler != null) {
                            Message todo = new Message();
                            todo.what = WorkThread.M_CLICK_EVENT;
                            todo.obj = feedbackURL;
                            mWorkHandler.sendMessage(todo);
                        }
                    }
                }
                // The target URL is opened even when there is no feedback URL or no worker.
                String targetURL = AdView.this.mData.getString(KEY_TARGET_URL);
                if (Constants.LOG_DEBUG) {
                    SDKLog.d(TAG, "targetURL=" + targetURL);
                }
                if ((targetURL != null) && (targetURL.length() > 0)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Uri uri = Uri.parse(targetURL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(uri);
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        // Any failure to start the activity, such as no app able to handle the
                        // URI, is only logged.
                        if (Constants.LOG_ERROR) {
                            SDKLog.e(TAG, e.toString());
                        }
                    }
                }
            }
         };
            
         if (Constants.LOG_DEBUG) {
             SDKLog.d(TAG, "ADView()-- 25" );
         }
         
         mImageView = new AdImageView(context);
         // setOnClickListener on the next line makes the view clickable again, so clicks still
         // reach mOnClickImageView.
         mImageView.setClickable(false);
         mImageView.setOnClickListener(mOnClickImageView);
         // Scales the ad down to fit without cropping and never enlarges it, keeping its aspect
         // ratio.
         mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
         mImageView.setAdjustViewBounds(true);
         // Hidden until the first ad Bundle arrives, so the loading text fills the layout until
         // then.
         mImageView.setVisibility(View.GONE);
         addView(mImageView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
         
         mTextView = new AdTextView(context);
         mTextView.setTextColor(Color.WHITE);
         mTextView.setGravity(Gravity.CENTER);
         mTextView.setText("Ad Loading...");
         addView(mTextView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

         // The thread is not kept in a field; it is stopped only through its Looper in destroy().
         new WorkThread().start();
     }

     /**
      * Duplicate values return early. If the worker is not ready, only mTestMode is updated and
      * the worker gets it with the M_WORK_THREAD_RUNNING replay.
      */
     public void setTestMode(boolean mode) {
         if (Constants.LOG_DEBUG) {
             SDKLog.d(TAG, "setTestMode()");
         }
         
         if (mode == mTestMode) return;
         mTestMode = mode;
         synchronized (AdView.this) {
             if (mWorkHandler == null) return;

             Message todo = new Message();
             todo.what = WorkThread.M_TESTMODE_EVENT;
             todo.obj = Boolean.valueOf(mode);
             mWorkHandler.sendMessage(todo);
         }
     }
     
     /**
      * Stops the worker and releases the ad image. Call it at most once: it clears mUIHandler,
      * mImageView and mTextView, and a second call would dereference the cleared mUIHandler.
      */
     public void destroy() {
         if (Constants.LOG_DEBUG) {
             SDKLog.d(TAG, "destroy()");
         }
         synchronized (AdView.this) {
             // destroy UI thread handler
             mUIHandler.removeMessages(M_UPDATE_UI);
             // Pending display updates are dropped, and clearing the reference makes the worker
             // skip posting any further ones.
             mUIHandler = null;
             // destroy work thread
             if (mWorkHandler != null) {
                 // Quitting the Looper ends Looper.loop() in run() and drops queued messages,
                 // including the scheduled refresh; a request already in progress finishes first.
                 mWorkHandler.getLooper().quit();
                 mWorkHandler = null;
             } else {
                 if (Constants.LOG_ERROR) {
                     SDKLog.e(TAG, "mWorkHandler==null");
                 }
             }
         }
         // destroy image
         if (mBitmap != null) {
             mBitmap.recycle();
             System.gc();
             mBitmap = null;
         }
         // The children stay attached to the layout but are hidden, and the references are
         // dropped.
         mImageView.setVisibility(View.INVISIBLE);
         mImageView = null;
         mTextView.setVisibility(View.INVISIBLE);
         mTextView = null;
         
         // clear all variables
         mData = null;
     }
 }
