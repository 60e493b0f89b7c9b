/*
 * Holds one ad description read from an XML response. parse resets the five fields to their
 * defaults, then runs a SAX handler that copies the text of the AdUrl, FwdUrl, CtId, ChId and
 * Interval elements into them. Callers check parse's result for XML errors, then isValid to learn
 * whether the required values arrived.
 */
package net.renvifen.hamiapps.sdk.ad;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdInfo {
	
	private static final String TAG = AdInfo.class.getSimpleName();
	
	private static final String AD_URL = "AdUrl";
	private static final String FWD_URL = "FwdUrl";
	private static final String CTID = "CtId";
	private static final String CHID = "ChId";
	private static final String INTERVAL = "Interval";
	
	private String mAdURL;
	private String mFwdURL;
	private String mCtId;
	private String mChId;
	private int mInterval;
	
	private void defaultValues() {
		mAdURL = null;
		mFwdURL = null;
		mCtId = null;
		mChId = null;
		// -1 marks the interval as absent; isValid rejects any interval of zero or below.
		mInterval = -1;
	}
	
	public AdInfo() {
		defaultValues();
	}

	/**
	 * Collects each element's text in mValue and stores it in the matching field when the element
	 * closes. Names are compared exactly, case included, and other elements are ignored.
	 */
	private class XMLHandler extends DefaultHandler {
		
		private StringBuilder mValue;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mValue = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			if (name == null || name.trim().length() == 0) name = localName;
			// The buffer is cleared at each start tag and again at each end tag. An element with
			// children therefore keeps only the text that follows its last child.
			mValue.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// SAX may deliver one text node in several chunks, so each chunk is appended rather
			// than assigned.
			mValue.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			if (name == null || name.trim().length() == 0) name = localName;
			
			if (name.equals(AD_URL)) {
				mAdURL = mValue.toString().trim();
			} else if (name.equals(FWD_URL)) {
				mFwdURL = mValue.toString().trim();
			} else if (name.equals(CTID)) {
				mCtId = mValue.toString().trim();
			} else if (name.equals(CHID)) {
				mChId = mValue.toString().trim();
			} else if (name.equals(INTERVAL)) {
				try {
					// Text that is not an integer is logged and leaves mInterval as it was,
					// normally -1, which makes isValid return false.
					mInterval = Integer.parseInt(mValue.toString().trim());
				} catch (Exception ex) {
					if (Constants.LOG_ERROR) SDKLog.e(TAG, ex.toString());
				}
			}
			mValue.setLength(0);
		}
	}
	
	public boolean parse(String response) {
		if (Constants.LOG_DEBUG) SDKLog.d(TAG, "parse()");
		
		boolean isParsed = false;
		
		// 清除舊資料.
		defaultValues();
		XMLHandler xmlHandler = new XMLHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = null;
        ByteArrayInputStream bis = null;
        try {
        	// The string is encoded with the platform default charset before parsing.
        	bis = new ByteArrayInputStream(response.getBytes());
			parser = factory.newSAXParser();     
			parser.parse(bis, xmlHandler);
			// This is reached only when parsing completes. On a caught error, parse returns false,
			// but fields set before the error keep their values.
			isParsed = true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			factory = null;
			parser = null;
			xmlHandler = null;
		}
		return isParsed;
	}

	public String getAdURL() {
		return mAdURL;
	}

	public String getFwdURL() {
		return mFwdURL;
	}
	
	public String getCtId() {
		return mCtId;
	}
	
	public String getChId() {
		return mChId;
	}
	
	public int getInterval() {
		return mInterval;
	}
	
	/**
	 * FwdUrl is not checked, so an ad without a forward link still counts as valid.
	 */
	public boolean isValid() {
		if (Constants.LOG_DEBUG) SDKLog.d(TAG, "isValid()");
		if (mAdURL == null || mAdURL.length() <= 0) return false;
		if (mInterval <= 0) return false;
		if (mCtId == null || mCtId.length() <= 0) return false;
		if (mChId == null || mChId.length() <= 0) return false;
		return true;
	}
}
