/*
 * Parses a license XML string into public fields and checks those fields against a caller's
 * package name, IMEI and license type. parse runs the string through a SAX parser with an inner
 * handler that gathers element text and, at each end tag, stores it in the matching field of the
 * enclosing instance. isValid only reads those fields, so on a fresh instance it always returns
 * false, because mIMEI is still null. Begin and end times are read in a fixed GMT+08:00 zone.
 */
package net.renvifen.hamiapps.sdk.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.sdk.utility.SDKLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LicenseInfo {
	private static final String TAG = LicenseInfo.class.getSimpleName();
	
	public static final int INSTALL_LICENSE_TYPE = 0;
	
	
	/**
	 * Matched exactly against the serviceType element: the unlimited value skips the time check,
	 * while the interval value requires the current time to fall between begin and end.
	 */
	public static final String UNLIMITED_SERIVE_TYPE = "unlimited";
	public static final String DURATION_SERIVE_TYPE = "time interval";


	private static final String TIME_ZONE_ID = "GMT+08:00";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String PACKAGE_NAME = "packageName";
	private static final String LICENSE_TYPE = "licenseType";


	private static final String SERVICE_TYPE = "serviceType";
	private static final String USER_ID = "userId";
	private static final String IMEI = "IMEI";
	private static final String BEGIN_TIME = "beginTime";
	private static final String END_TIME = "endTime";
	
	/**
	 * Elements missing from the document leave these defaults, so mLicenseType stays
	 * INSTALL_LICENSE_TYPE (0) when no licenseType element appears.
	 */
	public String mPackageName = null;
	public int mLicenseType = INSTALL_LICENSE_TYPE;
	public String mServiceType = null;
	public String mIMEI = null;
	public String mUserId = null;
	public Calendar mBeginTime = null;
	public Calendar mEndTime = null;
	
	
	/**
	 * Non-static, so endElement writes straight into the enclosing LicenseInfo's fields.
	 */
	private class XMLHandler extends DefaultHandler {
		private StringBuilder mValue;
		private SimpleDateFormat mDateFormat;
		

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			
			// Created per document so the buffer starts empty; the formatter parses in GMT+08:00
			// whatever the device's default zone is.
			mValue = new StringBuilder();
			
			TimeZone tz = TimeZone.getTimeZone(TIME_ZONE_ID);			
			mDateFormat = new SimpleDateFormat(DATE_FORMAT);
			mDateFormat.setTimeZone(tz);
		}


		@Override
		public void startElement(String uri, String localName, String name,	Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
		}
		
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// SAX may split one element's text across several calls, so text is appended; the
			// buffer is cleared only in endElement, so it holds all text since the previous end
			// tag.
			mValue.append(ch, start, length);		
		}
		
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);
			
			// Falls back to the local name when the qualified name is null or blank; matching is
			// exact and case-sensitive, and unknown elements are ignored.
			if (name == null || name.trim().length() == 0) {
				name = localName;
			}
			
			if (name != null) {
				if (name.equals(PACKAGE_NAME)) {
					mPackageName = mValue.toString();
				} else if (name.equals(LICENSE_TYPE)) {
					if (mValue.toString().length() > 0) {
						// Empty text keeps the previous value; non-numeric text throws
						// NumberFormatException, which parse does not catch, so it reaches parse's
						// caller.
						mLicenseType = Integer.parseInt(mValue.toString());
					}
				} else if (name.equals(SERVICE_TYPE)) {
					mServiceType = mValue.toString();
				} else if (name.equals(IMEI)) {
					mIMEI = mValue.toString();
				} else if (name.equals(USER_ID)) {
					mUserId = mValue.toString();
				} else if (name.equals(BEGIN_TIME)) {
					// Reset first, so empty or unparsable text leaves null, and a time-interval
					// license then fails in isValid; a parse error is only logged.
					mBeginTime = null;
					if (mValue.toString().length() > 0) {
						try {
							Date date = mDateFormat.parse(mValue.toString());
							mBeginTime = Calendar.getInstance();
							mBeginTime.setTime(date);
						} catch (ParseException e) {
							if (Constants.LOG_ERROR) {
								SDKLog.e(TAG, e.toString());
							}
						}
					}
				} else if (name.equals(END_TIME)) {
					mEndTime = null;
					if (mValue.toString().length() > 0) {
						try {
							Date date = mDateFormat.parse(mValue.toString());
							mEndTime = Calendar.getInstance();
							mEndTime.setTime(date);
						} catch (ParseException e) {
							if (Constants.LOG_ERROR) {
								SDKLog.e(TAG, e.toString());
							}
						}
					}
				}
			}
			
			// Keeps this element's text out of the next one.
			mValue.setLength(0);
		}
	}		

	/**
	 * Returns false on parser setup, XML or I/O errors, but fields set before the error stay set;
	 * returns true even when no expected element was found. getBytes uses the platform default
	 * charset, and null data throws NullPointerException.
	 */
	public boolean parse(String data) {
		if (net.renvifen.hamiapps.sdk.Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "parse()");
		}
		
		XMLHandler xmlHandler = new XMLHandler();	
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Keep external entities out of the parsed document where the parser allows it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// Feature not supported by this parser
		}
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data.getBytes());
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(inputStream, xmlHandler);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	
		return true;
	}

	/**
	 * Checks non-empty arguments, then exact IMEI, package and license type matches, then service
	 * type; the first failed check returns false.
	 */
	public boolean isValid(String packageName, String IMEI, int licenseType) {
		if (net.renvifen.hamiapps.sdk.Constants.LOG_DEBUG) {
			SDKLog.d(TAG, "isValid()");
		}
		
		if (IMEI == null || IMEI.length() <= 0) {
			return false;
		}
		
		if (packageName == null || packageName.length() <= 0) {
			return false;
		}
		
		if ((mIMEI == null) || !(IMEI.equals(mIMEI))) {
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "IMEI error");
			}
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "licensed IMEI=" + mIMEI);
			}
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "IMEI=" + IMEI);
			}
			return false;
		}
		
		if ((mPackageName == null) || !(packageName.equals(mPackageName))) {
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "PackageName error");
			}
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "licensed PackageName=" + mPackageName);
			}
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "PackageName=" + packageName);
			}
			return false;
		}
		

		if (licenseType != mLicenseType) {
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "LicenseType error");
			}
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "licensed LicenseType=" + mLicenseType);
			}
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "LicenseType=" + licenseType);
			}
			return false;
		}
		
		
		if (mServiceType == null) {
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "ServiceType null");
			}
			return false;
		}

		if (mServiceType.equals(UNLIMITED_SERIVE_TYPE)) {
			if (net.renvifen.hamiapps.sdk.Constants.LOG_DEBUG) {
				SDKLog.d(TAG, "ServiceType=UNLIMITED_SERIVE_TYPE");
			}
			return true;
		} else if (mServiceType.equals(DURATION_SERIVE_TYPE)) {
			if (net.renvifen.hamiapps.sdk.Constants.LOG_DEBUG) {
				SDKLog.d(TAG, "ServiceType=DURATION_SERIVE_TYPE");
			}
			Calendar now = Calendar.getInstance();
			
			if ((mBeginTime == null) || (mEndTime == null)) {
				return false;
			}
			
			// Both comparisons are strict: a check made exactly at the begin or end time fails and
			// is logged as expired.
			boolean ret = mBeginTime.before(now) && mEndTime.after(now);
			
			if (!ret) {
				if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
					SDKLog.e(TAG, "expired license");
				}
				return false;
			} 

			return true;
		} else {
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "ServiceType error");
			}
			if (net.renvifen.hamiapps.sdk.Constants.LOG_ERROR) {
				SDKLog.e(TAG, "ServiceType=" + mServiceType);
			}
			return false;
		}	
	}
}
