/*
 * Forwards log calls to android.util.Log, with one on/off flag per level. Each of the five levels
 * has an overload with and without a Throwable, and each call writes only when its level's flag is
 * true.
 */
package com.sydelix.alliance.utils;

/**
 * 仅限内部使用的log管理类
 * 
 */

public class MLog {
	/**
	 * Every flag starts true and no method here changes them, so editing an initializer is what
	 * silences a level for all callers.
	 */
	private static boolean VERBOSE = true;
	private static boolean DEBUG = true;
	private static boolean INFO = true;
	private static boolean WARN = true;
	private static boolean ERR = true;
	
	public static void v(String tag, String msg){
		if(VERBOSE){
			android.util.Log.v(tag, msg);
		}
	}
	
	public static void v(String tag, String msg, Throwable tr){
		if(VERBOSE){
			android.util.Log.v(tag, msg, tr);
		}
	}
	public static void d(String tag, String msg){
		if(DEBUG){
			android.util.Log.d(tag, msg);
		}
	}
	public static void d(String tag, String msg, Throwable tr){
		if(DEBUG){
			android.util.Log.d(tag, msg, tr);
		}
	}
	public static void i(String tag, String msg){
		if(INFO){
			android.util.Log.i(tag, msg);
		}
	}
	public static void i(String tag, String msg, Throwable tr){
		if(INFO){
			android.util.Log.i(tag, msg, tr);
		}
	}
	public static void w(String tag, String msg){
		if(WARN){
			android.util.Log.w(tag, msg);
		}
	}
	public static void w(String tag, String msg, Throwable tr){
		if(WARN){
			android.util.Log.w(tag, msg, tr);
		}
	}
	public static void e(String tag, String msg){
		if(ERR){
			android.util.Log.e(tag, msg);
		}
	}
	public static void e(String tag, String msg, Throwable tr){
		if(ERR){
			android.util.Log.e(tag, msg, tr);
		}
	}
}
