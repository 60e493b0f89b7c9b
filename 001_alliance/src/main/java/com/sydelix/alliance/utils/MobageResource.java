/*
 * Looks up the host app's resources by name with Resources.getIdentifier against the application's
 * own package, so this code needs no compiled R constants. A single shared instance comes from
 * getInstance and must have initialize called before any lookup. Until then mResources is null,
 * and every lookup logs and then returns null or ErrorCode. initialize also reads the first market
 * element of the xml resource mobage_market into the fields the affcode, version, channel id, sdk
 * version and tracking-code getters return.
 */
package com.sydelix.alliance.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @brief 资源调用类
 * @details
 * 按名称从应用资源中获取 id、字符串、图片、布局等
 */

public class MobageResource {
	private static final String TAG 				= "GetActivityResource"; /** 类名,用于打印日志*/
	private static final String SMARTMAD_ID			= "smartMadTrackingCode";/** 渠道标识*/
	private static final String DRAWABLE_CLASS_NAME = "drawable"; /** 图片文件夹类名,值drawable*/
	private static final String ID_CLASS_NAME 		= "id"; 	/** id(标号)文件夹类名,值id*/
	private static final String LAYOUT_CLASS_NAME 	= "layout";	/** 布局文件夹类名,值layout*/
	private static final String XML_CLASS_NAME 		= "xml";	/** Xml文件夹类名,值xml*/
	private static final String ANIM_CLASS_NAME 	= "anim";	/** 动画文件夹类名,值anim*/
	private static final String STYLE_CLASS_NAME 	= "style"; 	/** 风格类名*/
	private static final String STRING_CLASS_NAME 	= "string"; /** 字符类名*/
	private static final String COLOR_CLASS_NAME 	= "color"; 	/** 颜色类名*/
	
	public static final String INIT_XML 		= "mobage_init"; /** init.xml 类名*/
	/**
	 * Resource name read by parseMarketXml as res/xml/mobage_market.xml.
	 */
	public static final String MARKET_XML 		= "mobage_market"; /** market.xml 类名*/
	public static final String ALLIANCE_XML		= "mobage_alliance"; /** alliance.xml 类名*/
	public static final String MARKET_TAG 		= "market"; /** market.xml 主标签 */
	
	/**
	 * Attribute names read from the market element; a missing attribute leaves its field null.
	 */
	private static final String AFFCODE  		= "affcode"; 	/** market.xml 属性*/
	private static final String VERSION  		= "version"; 	/** market.xml 属性*/
	private static final String CHANNELID 		= "channelid"; 	/** market.xml 属性*/
	public static final String SDK_VERSION 		= "sdk_version"; 	/** market.xml 属性*/
	private ResourceClass drawable;
	private ResourceClass id;
	private ResourceClass layout;
	private ResourceClass xml;
	private ResourceClass anim;
	private ResourceClass style;
	private ResourceClass string;
	private ResourceClass color;
	private Activity mActivity;
	
	private static MobageResource mInstance = null;
	private Class mRClass = null; /** R.java 的Class结构*/
	private Context mContext = null; /** 上下文*/
	private Resources mResources = null; /** 资源*/
	private LayoutInflater mInflater = null; /** 加载控件*/
	/**
	 * Returned by the int lookups when not initialized. It matches the 0 that getIdentifier gives
	 * for an unknown name, so callers see both cases as 0.
	 */
	private int ErrorCode = 0; /** 错误码*/
	private String mAffcode;
	private String mVersion;
	private String mChannelId;
	private String mSdkVersion;
	/**
	 * Set even when parsing failed, so a failed parse is never retried.
	 */
	private boolean bInit = false;
	private String mSmartMadTrackingCode;
	/** 具体资源类*/
	public class ResourceClass{
		private Class mResClass;
		/** 赋值*/
		void setClass(Class obj){
			mResClass = obj;
		}
		/** 获取具体值*/
		public int get(String property){
			// -1 means the field was missing or unreadable, unlike the 0 the outer lookups use.
			int retValue = -1;
			try{
				// Because the finally block returns, any exception thrown here is discarded and -1
				// is returned. This includes exceptions not caught above, such as an unset class
				// or a non-Integer field.
				retValue = (Integer) mResClass.getField(property).get(mResClass);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(SecurityException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}catch(NoSuchFieldException e){
				MLog.e(TAG, e.toString());
			}
			finally{
				return retValue;
			}
		}
	}
	/** 初始化*/
	public void initialize(Context context){
		// One-shot: the first context's application context is kept for the life of the process, so
		// no activity outlives its screen here, and later contexts are ignored.
		if(!bInit){
			mContext = context.getApplicationContext();
			mResources = mContext.getResources();
			mInflater = LayoutInflater.from(mContext);
			try{
				// Parse errors are only printed; the market fields stay null.
				parseMarketXml();
			}catch(XmlPullParserException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			bInit = true;
		}
		else{
			MLog.i(TAG, "init resource again");
		}
	}
	
	/**
	 * Creates the instance on first call and returns that same instance afterwards.
	 */
	public static MobageResource getInstance(){
		if (mInstance == null) {
			mInstance = new MobageResource();
			return mInstance;
		}
		return mInstance;
	}
	
	public String getAffcode(){
		return mAffcode;
	}
	public String getVersion(){
		return mVersion;
	}
	public String getChannelId(){
		return mChannelId;
	}
	public String getSdkVersion(){
		return mSdkVersion;
	}
	public String getSmartMadId(){
		return mSmartMadTrackingCode;
	}
	
	private void parseMarketXml() throws XmlPullParserException,IOException{
		XmlResourceParser xrp = getXmlForParser(MARKET_XML);
		// An app without market.xml keeps null getters.
		if(null == xrp){
			return;
		}
		// Walks parser events from the start of the document until END_DOCUMENT or the first
		// market element.
		while(xrp.getEventType() != XmlPullParser.END_DOCUMENT){
			if (xrp.getEventType() == XmlPullParser.START_TAG) {
				String attr = xrp.getName();
				// Only the first market element counts; break skips any later ones and still
				// reaches close below.
				if (attr.equals(MARKET_TAG)) {
					// A null namespace matches plain attribute names; an absent attribute yields
					// null.
					mAffcode = xrp.getAttributeValue(null,
							AFFCODE);
					mVersion = xrp.getAttributeValue(null,
							VERSION);
					mChannelId = xrp.getAttributeValue(null,
							CHANNELID);
					mSdkVersion = xrp.getAttributeValue(null,
							MobageResource.SDK_VERSION);
					mSmartMadTrackingCode = xrp.getAttributeValue(null,SMARTMAD_ID);
					break;
				}

			}
			xrp.next();
		}
		xrp.close();
		// Logs through android.util.Log directly, so the MLog flags do not silence these lines.
		Log.d(TAG, "mAffcode is " + mAffcode);
		Log.d(TAG, "mVersion is " + mVersion);
		Log.d(TAG, "mChannelId is " + mChannelId);
	}

	public int getColor(String str) {
		if (mResources != null) {
			// Returns the resource id, not the color value; a caller still needs Resources to
			// resolve it.
			int id = mResources.getIdentifier(str, COLOR_CLASS_NAME,
					mContext.getPackageName());
			return id;
		} else {
			MLog.e(TAG, "this " + str + "not found ");
		}
		return ErrorCode;
	}
	
	/**
	 * 返回在res进的Strings文档中的string值。
	 * @param name 在Strings.xml中的属性值
	 * @return Strings.xml中的某行的节点 如果找到就返回该字符串，否则返回null
	 */
	public String getString(String name) {
		if (mResources != null) {
			int id = mResources.getIdentifier(name, STRING_CLASS_NAME,
					mContext.getPackageName());
			// getIdentifier returns 0 for an unknown name; returning null here avoids a
			// NotFoundException from getString.
			if(0 == id){
				MLog.e(TAG,"this " + name + "not found");
				return null;
			}
			return mResources.getString(id);
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return null;
	}
	/**
	 * 返回在res进的drawable文档中的drawable值。
	 * @param name 在drawable.xml中的属性值
	 * @return drawable.xml中的某行的节点 如果找到就返回该drawable，否则返回null
	 */
	public Drawable getDrawable(String name) {
		if (mResources != null) {
			int id = mResources.getIdentifier(name, DRAWABLE_CLASS_NAME,
					mContext.getPackageName());
			if(0 == id){
				MLog.e(TAG,"this " + name + "not found");
				return null;
			}
			return mResources.getDrawable(id);
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return null;
	}
	/**
	 * 返回在R.java文档中名为name的drawable的id
	 * @param name 
	 * @return id or ErrorCode
	 */
	public int getDrawableForId(String name) {
		if (mResources != null) {
			// An unknown name returns 0 without logging, unlike getDrawable.
			int id = mResources.getIdentifier(name, DRAWABLE_CLASS_NAME,
					mContext.getPackageName());
			return id;
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return ErrorCode;
	}
	/**
	 * 返回在R.java文档中的layout中Layout的id
	 * @param name 
	 * @return id or ErrorCode
	 */
	public int getLayoutForId(String name) {
		if (mResources != null) {
			int id = mResources.getIdentifier(name, LAYOUT_CLASS_NAME,
					mContext.getPackageName());
			return id;
		} else {
			MLog.e(TAG, "LayoutInflater does not init");
		}
		return ErrorCode;
	}
	
	public View getLayoutForView(String name) {
		if (mResources != null) {
			// Name lookup and inflation both need init; an unknown name (id 0) is logged instead
			// of inflated.
			int id = mResources.getIdentifier(name, LAYOUT_CLASS_NAME,
					mContext.getPackageName());
			if (mInflater != null && id != 0) {
				// With a null root, layout_ attributes on the layout's top view are not applied
				// until the caller adds the view to a parent.
				return mInflater.inflate(id, null);
			} else {
				MLog.e(TAG,"this" + name + "does not init");
			}
		} else {
			MLog.e(TAG,"this " + name + " not found");
		}
		return null;
	}
	
	/**
	 * 返回在R.java文档中的id（表号）文件夹中变量值的id
	 * @param name 
	 * @return id or ErrorCode
	 */
	public int getId(String name) {
		if (mResources != null) {
			int id = mResources.getIdentifier(name, ID_CLASS_NAME,
					mContext.getPackageName());
			return id;
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return ErrorCode;
	}
	
	public Bitmap getBitmap(String name) {
		if (mResources != null) {
			int id = mResources.getIdentifier(name, DRAWABLE_CLASS_NAME,
					mContext.getPackageName());
			if(0 == id){
				MLog.e(TAG,"this " + name + "not found");
				return null;
			}
			// BitmapFactory returns null when the resource cannot be decoded as an image, for
			// example a vector or XML drawable.
			Bitmap bitmap = BitmapFactory.decodeResource(mResources, id);
			return bitmap;
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return null;
	}
	
	/**
	 * 返回在R.java文档中的style值为name的style的id
	 * @param name 
	 * @return id or ErrorCode
	 */
	public int getStyle(String name) {
		if (mResources != null) {
			int id = mResources.getIdentifier(name, STYLE_CLASS_NAME,
					mContext.getPackageName());
			return id;
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return ErrorCode;
	}
	/**
	 * 返回在R.java文档中的动画name的id
	 * @param name 
	 * @return id or ErrorCode
	 */
	public int getAnim(String name) {
		if (mResources != null) {
			int id = mResources.getIdentifier(name, ANIM_CLASS_NAME,
					mContext.getPackageName());
			return id;
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return ErrorCode;
	}
	
	/**
	 * 返回在R.java文档中的Xml类的环境
	 * @param name 
	 * @return XmlResourceParser
	 */
	public XmlResourceParser getXmlForParser(String name) {
		// The returned parser must be closed by the caller, as parseMarketXml does.
		if (mResources != null) {
			int id = mResources.getIdentifier(name, XML_CLASS_NAME,
					mContext.getPackageName());
			if(0 == id){
				MLog.e(TAG,"this " + name + "not found");
				return null;
			}
			return mResources.getXml(id);
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return null;
	}
	/**
	 * 返回在R.java文档中的Xml类中name的id
	 * @param name 
	 * @return id or ErrorCode
	 */
	public int getXmlForId(String name) {
		if (mResources != null) {
			// An unknown name returns 0, the same value as ErrorCode.
			int id = mResources.getIdentifier(name, XML_CLASS_NAME,
					mContext.getPackageName());
			return id;
		} else {
			MLog.e(TAG,"this " + name + "not found");
		}
		return ErrorCode;
	}
}
