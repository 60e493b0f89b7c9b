/*
 * Sizes an ImageView as a wide strip. When the parent doesn't fix the height, onMeasure sets the
 * height to one eighth of the width and keeps that width no wider than the display. Each
 * constructor keeps its Context so onMeasure can read the display width, and the size the
 * superclass measured is replaced through setMeasuredDimension.
 */
package net.renvifen.hamiapps.sdk.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class AdImageView extends ImageView {
	
	private static final String TAG = AdImageView.class.getSimpleName();
	
	/**
	 * Width-to-height divisor; as a double, it makes the division keep its fraction until
	 * Math.floor.
	 */
	private static final double RATIO = 8.0;
	
	private Context mContext;
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "onDraw()");
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures first; setMeasuredDimension at the end replaces its result.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (Constants.LOG_DEBUG) SDKLog.d(TAG, "onMeasure()");
		int measuredWidth;
		int measuredheight;
		int screenWidth = MiscUtility.getDisplayWidth(mContext);
		if (Constants.LOG_DEBUG) SDKLog.d(TAG, "screenWidth=" + screenWidth);
		
		// Compute width.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		
		// Compute height.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		
		if (Constants.LOG_DEBUG) {
			if (wMode == MeasureSpec.EXACTLY) {
				SDKLog.d(TAG, "wMode=EXACTLY, " + "width=" + width);
			} else if (wMode == MeasureSpec.AT_MOST) {
				SDKLog.d(TAG, "wMode=AT_MOST, " + "width=" + width);
			} else if (wMode == MeasureSpec.UNSPECIFIED) {
				SDKLog.d(TAG, "wMode=UNSPECIFIED, " + "width=" + width);
			}
			
			if (hMode == MeasureSpec.EXACTLY) {
				SDKLog.d(TAG, "hMode=EXACTLY, " + "height=" + height);
			} else if (hMode == MeasureSpec.AT_MOST) {
				SDKLog.d(TAG, "hMode=AT_MOST, " + "height=" + height);
			} else if (hMode == MeasureSpec.UNSPECIFIED) {
				SDKLog.d(TAG, "hMode=UNSPECIFIED, " + "height=" + height);
			}
		}
		
        // An EXACTLY or AT_MOST width is taken as given, while an UNSPECIFIED width falls back to
        // the display width.
        if (wMode == MeasureSpec.AT_MOST || wMode == MeasureSpec.EXACTLY) {
            measuredWidth = width;
        } else {
        	measuredWidth = screenWidth;
        }
        
        int tmpHeight = 0;
        // An EXACTLY height is used as given, and the width is then not capped. Otherwise a width
        // of 720 gives floor(720 / 8.0) = 90. Under AT_MOST 60 the height is 60, the smaller
        // value; under UNSPECIFIED it stays 90.
        if (hMode != MeasureSpec.EXACTLY) {
        	// The cap applies only in this branch, so a given width larger than the display
        	// shrinks to the display width before the height is derived from it.
        	if (measuredWidth > screenWidth) measuredWidth = screenWidth;
        	tmpHeight = (int) Math.floor(measuredWidth / RATIO);
        	if (hMode == MeasureSpec.AT_MOST) {
        		if (tmpHeight < height) {
        			measuredheight = tmpHeight;
        		} else {
        			measuredheight = height;
        		}        		
        	} else {
        		measuredheight = tmpHeight;
        	}
        } else {
        	measuredheight = height;
        }
        
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "measuredWidth=" + measuredWidth);
        if (Constants.LOG_DEBUG) SDKLog.d(TAG, "measuredheight=" + measuredheight);		
        setMeasuredDimension(measuredWidth, measuredheight);
	}


	public AdImageView(Context context) {
		super(context);
		mContext = context;
	}

	public AdImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public AdImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

}
