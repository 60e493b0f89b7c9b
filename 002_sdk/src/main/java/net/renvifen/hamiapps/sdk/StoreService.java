package net.renvifen.hamiapps.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.store.IProductRequestListener;
import net.renvifen.hamiapps.sdk.store.IRestoreRequestListener;
import net.renvifen.hamiapps.sdk.store.IStoreService;
import net.renvifen.hamiapps.sdk.store.ITransactionStateRequestListener;
import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.ProductRequest;
import net.renvifen.hamiapps.sdk.store.ProductRequestCallback;
import net.renvifen.hamiapps.sdk.store.Request;
import net.renvifen.hamiapps.sdk.store.RequestCallback;
import net.renvifen.hamiapps.sdk.store.RestoreRequest;
import net.renvifen.hamiapps.sdk.store.RestoreRequestCallback;
import net.renvifen.hamiapps.sdk.store.ResultCode;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequest;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequestCallback;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

/**
 * Binds to the AM store service only while requests are outstanding. New requests wait in
 * mPendingTasks until onServiceConnected(), move to mTasksInProgress once sent, and the binding is
 * dropped when that set empties. Each instance owns one background HandlerThread, which destroy()
 * stops.
 */
public class StoreService implements ServiceConnection {
	
	private static final String TAG = "StoreService";
	
	/**
	 * minimum AM version support the StoreService
	 */
	private static final int MIN_AM_VERSION = 7;
	
	/**
	 * application context
	 */
	private final Context mContext;
	
	/**
	 * name of the application package
	 */
	private final String mPackageName;
	
	/**
	 * version code of the application package
	 */
	private final int mVersionCode;
	
	/**
	 * request timeout
	 */
	private static final int TIMEOUT = 1 * 60 * 1000; // milliseconds 
	
	/**
	 * interface to the StoreService
	 */
	private IStoreService mService;
	
	/**
	 * result of bindService()
	 */
	private boolean mBindResult;
   
	/**
	 * set of AsyncTask objects which hasn't been finished
	 */
	private final Set<AsyncTask> mTasksInProgress = new HashSet<AsyncTask>();
	
	/**
	 * pending AsyncTask objects which will be executed after service bound
	 */
	private final Queue<AsyncTask> mPendingTasks = new LinkedList<AsyncTask>();
   
	/**
	 * Handler for executing reqeusts and timeout checking
	 */
	private Handler mHandler;
	
	/**
	 * AsyncTask holds information needed for executing reqeusts
	 */
	private static class AsyncTask {
		/**
		 * The type decides which request subclass runTasks() casts to and which Stub listener it
		 * creates.
		 */
		public static final int TYPE_PRODUCT_REQUEST = 1;
		public static final int TYPE_RESTORE_REQUEST = 2;
		public static final int TYPE_TRANSACTION_STATE_REQUEST = 3;
	   
		/**
		 * type of the task
		 */
		public int type;
		
		/**
		 * Request associated with the task
		 */
		public Request request;
		
		/**
		 * RequestCallback associated with the task
		 */
		public RequestCallback requestCallback;
	   
		/**
		 * Constructor for AsyncTask
		 * 
		 * @param type type of the task
		 * @param request request associated with the task
		 * @param requestCallback request callback associated with the task
		 */
		public AsyncTask(int type, Request request, RequestCallback requestCallback) {
			this.type = type;
			this.request = request;
			this.requestCallback = requestCallback;
		}
		
	}
	
	/**
	 * TimeoutRunnable will be post to a Handler to implement request timeout
	 */
    private class TimeoutRunnable implements Runnable {
    	/**
    	 * Runs on mHandler's thread. The same instance is re-armed for every partial response, so
    	 * clearTimeout() can cancel it by identity.
    	 */
    	public static final String TAG = "StroreService.TimeoutRunnable";
    	
    	/**
    	 * AsyncTask object associates with the timeout
    	 */
    	private AsyncTask mTask;
    	
    	/**
    	 * Constructor for TimeoutRunnable
    	 * 
    	 * @param task AsyncTask object associates with the timeout
    	 */
    	public TimeoutRunnable(AsyncTask task) {
    		mTask = task;
    	}
    	
    	/**
    	 * Handle timeout
    	 */
    	@Override
    	public void run() {
    		if (Constants.LOG_DEBUG) {
    			SDKLog.d(TAG, "timeout()");
    		}
    		RequestCallback requestCallback = mTask.requestCallback;
    		// Once finishTask() removes the task, a late response from AM is ignored by the
    		// contains() check in the listener.
    		requestCallback.onError(mTask.request.getNonce(), RequestCallback.ERROR_TIMEOUT);
    		finishTask(mTask);
    	}
    }
    
   /**
    * ProductRequestListener which holds information needed for ProductRequestCallback
    */
    private class ProductRequestListener extends IProductRequestListener.Stub {
    	public static final String TAG = "StroreService.ProductRequestListener";
    	
    	private AsyncTask mTask;
    	private TimeoutRunnable mOnTimeout;
    	
    	// constructor for ProductRequestListener
    	public ProductRequestListener(AsyncTask task) {
    		mTask = task;
    		mOnTimeout = new TimeoutRunnable(mTask);
    		// The timeout is armed when the listener is built, which is before the remote call is
    		// made, so the 60-second window includes the send.
    		startTimeout(mOnTimeout);
    	}
    	
    	// onResponse method of the internal listener
    	@Override
    	public void onResponse(final int resultCode, 
    			final Product[] products, final String[] invalidIdentifier, 
    			final boolean moreFlag) throws RemoteException {
    		
    		if (Constants.LOG_DEBUG) {
    			SDKLog.d(TAG, "onResponse()");
    		}
     	   
    		// the response is handled on the service's background Handler thread
    		mHandler.post(new Runnable() {
        	   public void run() {
        		   if (Constants.LOG_DEBUG) {
        			   SDKLog.d(TAG, "run()");
        		   }
        		   
        		   // proceed only when the task is still in the in-progress set
        		   // (for example: the task may have been finished by the timeout)
        		   if (mTasksInProgress.contains(mTask)) {
        			   clearTimeout(mOnTimeout);
        			   // onResult() and onError() run on the background Handler thread, not on the
        			   // thread that sent the request.
        			   ProductRequestCallback requestCallback = (ProductRequestCallback)mTask.requestCallback;
        			   int errorCode = getRequestCallbackErrorCode(resultCode);
        			   if (errorCode == -1) {
        				   // no error
        				   requestCallback.onResult(mTask.request.getNonce(), 
        						   products, invalidIdentifier, moreFlag);
        			   } else {
        				   // has error
        				   requestCallback.onError(mTask.request.getNonce(), errorCode);
        			   }
        			   // the task is finished if there is no more to receive
        			   if (!moreFlag) {
        				   finishTask(mTask);
        			   } else {
        				   // A partial response (moreFlag true) re-arms a fresh 60-second window.
        				   // The limit therefore applies to the gap between responses, not to the
        				   // whole exchange.
        				   startTimeout(mOnTimeout);
        			   }
        		   }
        	   }
           });
    	}
    }
    
   /**
    * RestoreRequestListener which holds information needed for RestoreRequestCallback
    */
    private class RestoreRequestListener extends IRestoreRequestListener.Stub {
    	public static final String TAG = "StroreService.RestoreRequestListener";
    	
    	private AsyncTask mTask;
    	private TimeoutRunnable mOnTimeout;
    	
    	// constructor for RestoreRequestListener
    	public RestoreRequestListener(AsyncTask task) {
    		mTask = task;
    		mOnTimeout = new TimeoutRunnable(mTask);
    		// As with product requests, the window starts before the remote send.
    		startTimeout(mOnTimeout);
    	}
    	
    	// onResponse method of the internal listener
    	@Override
    	public void onResponse(final int resultCode, 
    			final Transaction[] transactions, 
    			final boolean moreFlag) throws RemoteException {
    		
    		if (Constants.LOG_DEBUG) {
    			SDKLog.d(TAG, "onResponse()");
    		}
     	   
    		// the response is handled on the service's background Handler thread
    		mHandler.post(new Runnable() {
        	   public void run() {
        		   if (Constants.LOG_DEBUG) {
        			   SDKLog.d(TAG, "run()");
        		   }
        		   
        		   // proceed only when the task is still in the in-progress set
        		   // (for example: the task may have been finished by the timeout)
        		   if (mTasksInProgress.contains(mTask)) {
        			   clearTimeout(mOnTimeout);
        			   RestoreRequestCallback requestCallback = (RestoreRequestCallback)mTask.requestCallback;
        			   int errorCode = getRequestCallbackErrorCode(resultCode);
        			   if (errorCode == -1) {
        				   // no error
        				   requestCallback.onResult(mTask.request.getNonce(), 
        						   transactions, moreFlag);
        			   } else {
        				   // has error
        				   requestCallback.onError(mTask.request.getNonce(), errorCode);
        			   }
        			   // the task is finished if there is no more to receive
        			   if (!moreFlag) {
        				   finishTask(mTask);
        			   } else {
        				   // Each partial batch of transactions re-arms the timeout for the next
        				   // one.
        				   startTimeout(mOnTimeout);
        			   }
        		   }
        	   }
           });
    	}
    }
    
   /**
    * TransactionStateRequestListener which holds information needed for TransactionStateRequestCallback
    */
    private class TransactionStateRequestListener extends ITransactionStateRequestListener.Stub {
    	public static final String TAG = "StroreService.TransactionStateRequestListener";
    	
    	private AsyncTask mTask;
    	private TimeoutRunnable mOnTimeout;
    	
    	// constructor for TransactionStateRequestListener
    	public TransactionStateRequestListener(AsyncTask task) {
    		mTask = task;
    		mOnTimeout = new TimeoutRunnable(mTask);
    		startTimeout(mOnTimeout);
    	}
    	
    	// onResponse method of the internal listener
    	@Override
    	public void onResponse(final int resultCode, final int state) throws RemoteException {
    		
    		if (Constants.LOG_DEBUG) {
    			SDKLog.d(TAG, "onResponse()");
    		}
     	   
    		// the response is handled on the service's background Handler thread
    		mHandler.post(new Runnable() {
        	   public void run() {
        		   if (Constants.LOG_DEBUG) {
        			   SDKLog.d(TAG, "run()");
        		   }
        		   
        		   // proceed only when the task is still in the in-progress set
        		   // (for example: the task may have been finished by the timeout)
        		   if (mTasksInProgress.contains(mTask)) {
        			   clearTimeout(mOnTimeout);
        			   TransactionStateRequestCallback requestCallback = (TransactionStateRequestCallback)mTask.requestCallback;
        			   int errorCode = getRequestCallbackErrorCode(resultCode);
        			   if (errorCode == -1) {
        				   // no error
        				   requestCallback.onResult(mTask.request.getNonce(), state);
        			   } else {
        				   // has error
        				   requestCallback.onError(mTask.request.getNonce(), errorCode);
        			   }
        			   // A transaction-state response carries no moreFlag, so one response always
        			   // ends the task.
        			   finishTask(mTask);
        		   }
        	   }
           });
    	}
    }
    
   /**
    * get an Intent to bind to the StoreService
    * 
    * @return Intent to bind to the StoreService
    */
    private static Intent getStoreServiceIntent() {
		if (Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "getStoreServiceIntent()");
		}
    	Intent intent = new Intent();
        // An explicit component means only the AM package can receive the bind.
        intent.setClassName(Constants.AM_PACKAGE_NAME, Constants.AM_STORE_SERVICE);
        intent.putExtra(Constants.KEY_INT_SDK_VERSION, Constants.VERSION);
        return intent;
   }
   
    /**
     * get version code of a package
     * 
     * @param context application context
     * @param packageName name of the package
     * @return version code of the package, -1 if cannot find the package
     */
   private static int getVersionCode(Context context, String packageName) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "getVersionCode()");
	   }
	   PackageManager packageManager = context.getPackageManager();
	   try {
		   // Flag 0 asks for no extra package data; only versionCode is read.
		   return packageManager.getPackageInfo(packageName, 0).versionCode;
	   } catch (PackageManager.NameNotFoundException e) {
		   return -1;
	   }
   }
   
   /**
    * convert internal error code to return code used by RequestCallback
    * 
    * @param errorCode internal error code
    * @return return code used by RequestCallback, -1 if there is no error
    */
   private int getRequestCallbackErrorCode(int errorCode) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "getRequestCallbackErrorCode()");
	   }
	   // Internal 0 means success and maps to -1. Internal 1, 2 and any unknown code collapse to
	   // 0. The result is never 1, 2, 3 or 5, which this class reports itself for timeout, AM
	   // missing, AM outdated and a bind SecurityException.
	   if (errorCode == ResultCode.SUCCESS) {
		   return -1;
	   } else if (errorCode == ResultCode.ERROR_UNKNOWN) {
		   return RequestCallback.ERROR_UNKNOWN;
	   } else if (errorCode == ResultCode.ERROR_ARGUMENT) {
		   return RequestCallback.ERROR_UNKNOWN;
	   } else if (errorCode == ResultCode.ERROR_NO_IMEI) {
		   return RequestCallback.ERROR_NO_IMEI;
	   } else if (errorCode == ResultCode.ERROR_NOT_FOUND_USER_CREDENTIAL) {
		   return RequestCallback.ERROR_NOT_FOUND_USER_CREDENTIAL;
	   } else if (errorCode == ResultCode.ERROR_DATA_NETWORK_NOT_AVAILABLE) {
		   return RequestCallback.ERROR_DATA_NETWORK_NOT_AVAILABLE;
	   } else if (errorCode == ResultCode.ERROR_HTTP_CONECTION) {
		   return RequestCallback.ERROR_HTTP_CONNECTION;
	   } else if (errorCode == ResultCode.ERROR_SERVICE_NOT_AVAILABLE) {
		   return RequestCallback.ERROR_SERVICE_NOT_AVAILABLE;
	   } else if (errorCode == ResultCode.ERROR_NOT_FOUND_TRANSACTION) {
		   return RequestCallback.ERROR_NOT_FOUND_TRANSACTION;
	   } else {
		   return RequestCallback.ERROR_UNKNOWN;
	   }
   }
   
   /**
    * start the timeout checking using the provided TimeoutRunnable 
    * 
    * @param onTimeout TimeoutRunnable that implements the timeout checking
    */
   private void startTimeout(TimeoutRunnable onTimeout) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "startTimeout()");
	   }
	   // TIMEOUT is 1 * 60 * 1000 = 60000 ms.
	   mHandler.postDelayed(onTimeout, TIMEOUT);
   }
   
   /**
    * stop the timeout checking using the provided TimeoutRunnable 
    * 
    * @param onTimeout TimeoutRunnable that implements the timeout checking
    */
   private void clearTimeout(TimeoutRunnable onTimeout) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "clearTimeout()");
	   }
	   // Removes every pending post of this exact runnable instance.
	   mHandler.removeCallbacks(onTimeout);
   }
   
   /**
    * unbind from the service if it is bound
    */
   private void cleanupService() {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "cleanupService()");
	   }
	   
	   // cleanup service
	   if (mService != null) {
		   try {
			   mContext.unbindService(this);
		   } catch (Exception e) {
			   if (Constants.LOG_ERROR) {
				   SDKLog.e(TAG, e.toString());
			   }
		   }
		   mBindResult = false;
		   mService = null;
	   }
   }
   
  /**
   * finish the task
   * 
   * @param task task to be finished
   */
   private synchronized void finishTask(AsyncTask task) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "finishTask()");
	   }
	   
	   // remove the task from the in-progress set
	   mTasksInProgress.remove(task);
	   
	   // start clean up operation if all the tasks are done
	   if (mTasksInProgress.isEmpty()) {
		   cleanupService();
	   }
   }

   /**
    * pop all the pending tasks and start executing reqeusts
    * 
    * @param newTask new AsyncTask object just created by sendProductRequest(), sendRestoreRequest() or sendTransactionStateRequest()
    * when new_task object is provided by the task parameter, it will be added to the pending task queue first
    * then the pending tasks will be executed
    */
  private void runTasks(AsyncTask newTask) {
   if (Constants.LOG_DEBUG) {
	   SDKLog.d(TAG, "runTask()");
   }
  
   // service is not bound for this moment, we need to start the bind action
   if (newTask != null && mService == null) {
	   if (!mBindResult) {
		   try {
			   mBindResult = mContext.bindService(getStoreServiceIntent(), this, Context.BIND_AUTO_CREATE);
			   if (mBindResult) {
				   // Queued only after bindService() returns true, because only then will
				   // onServiceConnected() drain the queue. On failure the task is never queued and
				   // is reported at once with 0.
				   mPendingTasks.offer(newTask);
			   } else {
				   if (Constants.LOG_ERROR) {
					   SDKLog.e(TAG, "bindService() failed");
				   }
				   newTask.requestCallback.onError(newTask.request.getNonce(), RequestCallback.ERROR_UNKNOWN);
			   }
		   } catch (SecurityException e) {
			   if (Constants.LOG_ERROR) {
				   SDKLog.e(TAG, e.toString());
			   }
			   // A bind refused with SecurityException is reported with error code 5, on the
			   // caller's thread.
			   newTask.requestCallback.onError(newTask.request.getNonce(), RequestCallback.ERROR_MISSING_PERMISSION);
		   }
	   } else {
		   mPendingTasks.offer(newTask);
	   }
	   return;
   } // end of if
   
   // add new task to the pending queue
   if (newTask != null) {
	   mPendingTasks.offer(newTask);
   }
   
   AsyncTask task;
   
   // process all the tasks in the pending task queue
   while ((task = mPendingTasks.poll()) != null) {
	   try {
		   if (task.type == AsyncTask.TYPE_PRODUCT_REQUEST) {
			   ProductRequest productRequest = (ProductRequest)task.request;
			   
			   // put the task into in-progress list
			   mTasksInProgress.add(task);
			   
			   // create the bundle
			   Bundle bundle = new Bundle();
			   bundle.putInt(Constants.KEY_INT_SDK_VERSION, Constants.VERSION);
			   bundle.putString(Constants.KEY_STRING_PACKAGE_NAME, mPackageName);
			   bundle.putInt(Constants.KEY_INT_VERSION_CODE, mVersionCode);
			   // The bundle carries the SDK version and this app's package name and version code;
			   // mVersionCode may be -1.
			   bundle.putStringArray(Constants.KEY_STRING_ARRAY_PRODUCT_IDETIFIERS, productRequest.getProductIdentifiers());
			   
			   // send request to AM
			   mService.sendProductRequest(bundle, new ProductRequestListener(task));
		   } else if (task.type == AsyncTask.TYPE_RESTORE_REQUEST) {
			   // put the task into in-progress list
			   mTasksInProgress.add(task);
			   
			   // create the bundle
			   Bundle bundle = new Bundle();
			   bundle.putInt(Constants.KEY_INT_SDK_VERSION, Constants.VERSION);
			   bundle.putString(Constants.KEY_STRING_PACKAGE_NAME, mPackageName);
			   bundle.putInt(Constants.KEY_INT_VERSION_CODE, mVersionCode);
			   
			   // send request to AM
			   mService.sendRestoreRequest(bundle, new RestoreRequestListener(task));
		   } else if (task.type == AsyncTask.TYPE_TRANSACTION_STATE_REQUEST) {
			   TransactionStateRequest transactionStateRequest = (TransactionStateRequest)task.request;
			   
			   // put the task into in-progress list
			   mTasksInProgress.add(task);
			   
			   // create the bundle
			   Bundle bundle = new Bundle();
			   bundle.putInt(Constants.KEY_INT_SDK_VERSION, Constants.VERSION);
			   bundle.putString(Constants.KEY_STRING_PACKAGE_NAME, mPackageName);
			   bundle.putInt(Constants.KEY_INT_VERSION_CODE, mVersionCode);
			   bundle.putString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER, 
					   transactionStateRequest.getTransactionIdentifier());
			   bundle.putString(Constants.KEY_STRING_RECEIPT, 
					   transactionStateRequest.getTransactionReceipt());
			   
			   // send request to AM
			   mService.sendTransactionStateRequest(bundle, new TransactionStateRequestListener(task));
		   }
	   } catch (RemoteException e) {
		   if (Constants.LOG_ERROR) {
			   SDKLog.e(TAG, e.toString());
		   }
		   
		   // report the error to the request issuer
		   RequestCallback requestCallback = task.requestCallback;
		   // The failed send is reported with error code 0 on the calling thread.
		   requestCallback.onError(task.request.getNonce(), RequestCallback.ERROR_UNKNOWN);
		   
		   if (task != null) {
			   mTasksInProgress.remove(task);
		   }
	   }
   } // end while
   
   // start the cleanup operation if no task is in progress
   if (mTasksInProgress.isEmpty()) {
	   cleanupService();
   }
  }
   
  @Override
  public synchronized void onServiceConnected(ComponentName name, IBinder service) {
	  if (Constants.LOG_DEBUG) {
		  SDKLog.d(TAG, "onServiceConnected()");
	  }
	  // Runs on the main thread. Being synchronized serializes it with the send methods over
	  // mPendingTasks.
	  mService = IStoreService.Stub.asInterface(service);
	  runTasks(null);
  }


  @Override
  public synchronized void onServiceDisconnected(ComponentName name) {
	  if (Constants.LOG_DEBUG) {
		  SDKLog.d(TAG, "onServiceDisconnected()");
	  }
	  // Clearing both fields makes the next request bind again. Tasks already in progress are not
	  // failed here; their timeouts still fire with error 1.
	  mBindResult = false;
	  mService = null;
  }
  
  /**
   * Constructor for StoreService
   * 
   * @param context application context
   */
   public StoreService(Context context) {
	   mContext = context;
	   mPackageName = mContext.getPackageName();
	   // -1 when the package lookup fails; it is still sent to AM as is.
	   mVersionCode = getVersionCode(context, mPackageName);
	   mBindResult = false;
	   
	   // Each instance starts its own thread. It must be released through destroy(), or the thread
	   // stays alive.
	   HandlerThread handlerThread = new HandlerThread("background thread");
	   handlerThread.start();
	   mHandler = new Handler(handlerThread.getLooper());
   }
   
   /**
    * Send the ProductRequest to AM
    * 
    * @param productRequest the ProductRequest object specifies what information is wanted
    * @param requestCallback the ProductRequestCallback object implemented by the request issuer 
    * such as a Service or an Activity
    */
   public synchronized void sendProductRequest(ProductRequest productRequest, ProductRequestCallback requestCallback) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "sendProductRequest()");
	   }
	   
	   // Null arguments throw instead of calling back, because a null callback could not be
	   // called.
	   if (productRequest == null || requestCallback == null) {
		   throw new IllegalArgumentException();
	   } else {
		   try {
			   // check AM version
			   MiscUtility.checkValidAM(mContext, MIN_AM_VERSION);
			   
			   // create new task
			   AsyncTask task = new AsyncTask(AsyncTask.TYPE_PRODUCT_REQUEST, productRequest, requestCallback);
			   
			   // execute the task
			   runTasks(task);
		   } catch (AMNotFoundException e) {
			   if (Constants.LOG_ERROR) {
				   SDKLog.e(TAG, e.toString());
			   }
			   requestCallback.onError(productRequest.getNonce(), RequestCallback.ERROR_NOT_FOUND_AM);
		   } catch (AMNeedUpdateException e) {
			   if (Constants.LOG_ERROR) {
				   SDKLog.e(TAG, e.toString());
			   }
			   requestCallback.onError(productRequest.getNonce(), RequestCallback.ERROR_NEED_UPDATE_AM);
		   }
	   }
   }
   
   /**
    * Get an Intent for issuing sending the purchase request to AM
    * 
    *  @param context the application context
    *  @param productIdentifier the ID of the product that the user purchases
    *  @param quantity the quantity of the purchased product 
    *  
    *  @return an Intent object for getting transaction data from AM
    *  
    *  @throws AMNotFoundException AM is not found
    *  @throws AMNeedUpdateException current version of AM does not support SDK
    */
   public static Intent getPurchaseIntent(Context context, String productIdentifier, int quantity) throws AMNotFoundException, AMNeedUpdateException {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "getPurchaseIntent()");
	   }
	   // A quantity of 0 passes; only negative values are rejected.
	   if (context == null || productIdentifier == null || quantity < 0) {
		   throw new IllegalArgumentException();
	   } else {
		   // check AM version
		   MiscUtility.checkValidAM(context, MIN_AM_VERSION);
		   
		   String packageName = context.getPackageName();
		   // -1 when the package lookup fails, as in the constructor.
		   int versionCode = getVersionCode(context, context.getPackageName());
		   Intent intent = new Intent();
           // The explicit component and action target AM's purchase activity; the caller starts it
           // and reads the result extras.
           intent.setClassName(Constants.AM_PACKAGE_NAME, Constants.AM_STORE_ACTIVITY);
           intent.setAction(Constants.ACTION_IN_APP_PURCHASE);
           intent.putExtra(Constants.KEY_INT_SDK_VERSION, Constants.VERSION);
           intent.putExtra(Constants.KEY_STRING_PACKAGE_NAME, packageName);
           intent.putExtra(Constants.KEY_INT_VERSION_CODE, versionCode);
           intent.putExtra(Constants.KEY_STRING_PRODUCT_IDENTIFIER, productIdentifier);
           intent.putExtra(Constants.KEY_INT_QUANTITY, quantity);
           return intent;
	   }
   }
   
   /**
    * Get a Transaction object from the given Bundle
    * 
    * @param context application context
    * @param data the Bundle from Intent.getExtras()
    * 
    * @return Transaction object built from the Bundle, null if there is no transaction identifier
    */
   public static Transaction getTransactionInfo(Context context, Bundle data) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "hasValidLicense()");
	   }
	   if (context == null) {
		   throw new IllegalArgumentException();
	   } else if (data == null) {
		   return null;
	   } else {
		   // get bundle data
		   String transactionIdentifier = data.getString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER);
		   String productIdentifier = data.getString(Constants.KEY_STRING_PRODUCT_IDENTIFIER);
		   // Bundle.getInt() returns 0 when the key is absent.
		   int quantity = data.getInt(Constants.KEY_INT_QUANTITY);
		   String receipt = data.getString(Constants.KEY_STRING_RECEIPT);
		   String date = data.getString(Constants.KEY_STRING_DATE);
		   String refundDueDate = data.getString(Constants.KEY_STRING_REFUND_DUE_DATE);
		   
		   // check bundle data
		   if (transactionIdentifier == null || transactionIdentifier.length() <= 0) {
			   return null;
		   } else {
			   Transaction transaction = new Transaction(transactionIdentifier, productIdentifier, 
					   quantity, receipt, date, refundDueDate);
			   return transaction;
		   }
	   }
   }
   
   /**
    * Send the RestoreRequest to AM
    * 
    * @param restoreRequest the RestoreRequest object 
    * @param requestCallback the RestoreRequestCallback object implemented by the request issuer 
    * such as a Service or an Activity
    */
   public synchronized void sendRestoreRequest(RestoreRequest restoreRequest, RestoreRequestCallback requestCallback) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "sendRestoreRequest()");
	   }
	   
	   // As in sendProductRequest(), nulls throw and AM check failures go to the callback as 2 or
	   // 3.
	   if (restoreRequest == null || requestCallback == null) {
		   throw new IllegalArgumentException();
	   } else {
		   try {
			   // check AM version
			   MiscUtility.checkValidAM(mContext, MIN_AM_VERSION);
			   
			   // create new task
			   AsyncTask task = new AsyncTask(AsyncTask.TYPE_RESTORE_REQUEST, restoreRequest, requestCallback);
			   
			   // execute the task
			   runTasks(task);
		   } catch (AMNotFoundException e) {
			   if (Constants.LOG_ERROR) {
				   SDKLog.e(TAG, e.toString());
			   }
			   requestCallback.onError(restoreRequest.getNonce(), RequestCallback.ERROR_NOT_FOUND_AM);
		   } catch (AMNeedUpdateException e) {
			   if (Constants.LOG_ERROR) {
				   SDKLog.e(TAG, e.toString());
			   }
			   requestCallback.onError(restoreRequest.getNonce(), RequestCallback.ERROR_NEED_UPDATE_AM);
		   }
	   }
   }

   /**
    * Send the TransactionStateRequest to AM
    * 
    * @param transactionStateRequest the TransactionStateRequest object which specified the Transaction which information is wanted
    * @param requestCallback the TransactionStateRequestCallback object implemented by the request issuer 
    * such as a Service or an Activity
    */
   public synchronized void sendTransactionStateRequest(TransactionStateRequest transactionStateRequest, TransactionStateRequestCallback requestCallback) {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "sendTransactionStateRequest()");
	   }
	   
	   // Same argument and AM version rules as the other send methods.
	   if (transactionStateRequest == null || requestCallback == null) {
		   throw new IllegalArgumentException();
	   } else {
		   try {
			   // check AM version
			   MiscUtility.checkValidAM(mContext, MIN_AM_VERSION);
			   
			   // create new task
			   AsyncTask task = new AsyncTask(AsyncTask.TYPE_TRANSACTION_STATE_REQUEST, transactionStateRequest, requestCallback);
			   
			   // execute the task
			   runTasks(task);
		   } catch (AMNotFoundException e) {
			   if (Constants.LOG_ERROR) {
				   SDKLog.e(TAG, e.toString());
			   }
			   requestCallback.onError(transactionStateRequest.getNonce(), RequestCallback.ERROR_NOT_FOUND_AM);
		   } catch (AMNeedUpdateException e) {
			   if (Constants.LOG_ERROR) {
				   SDKLog.e(TAG, e.toString());
			   }
			   requestCallback.onError(transactionStateRequest.getNonce(), RequestCallback.ERROR_NEED_UPDATE_AM);
		   }
	   }
   }

   /**
    * destroy the StoreService object
    */
   public synchronized void destroy() {
	   if (Constants.LOG_DEBUG) {
		   SDKLog.d(TAG, "destroy()");
	   }  
	   cleanupService();
	   // Quitting the looper ends the background thread. Timeouts and responses not yet run are
	   // dropped, so the instance cannot be used again.
	   mHandler.getLooper().quit();
   }
       
}
