/*
 * Sizes a TextView as a wide banner. When the parent leaves the height open, the height is one
 * eighth of the width, and that width is held to the display width. The constructors keep the
 * Context because onMeasure reads the display width through it, and the final size overrides what
 * the superclass measured.
 */
package net.renvifen.hamiapps.sdk.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class AdTextView extends TextView {
	
	private static final String TAG = AdTextView.class.getSimpleName();
	
	/**
	 * Divisor applied to the width to get the height; being a double, it makes the division
	 * fractional before flooring.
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
		// Lets TextView do its own measuring first; its size is overwritten by
		// setMeasuredDimension below.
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
		
        // A width the parent bounds or fixes is used as is, and an unbounded width becomes the
        // display width.
        if (wMode == MeasureSpec.AT_MOST || wMode == MeasureSpec.EXACTLY) {
            measuredWidth = width;
        } else {
        	measuredWidth = screenWidth;
        }
        
        int tmpHeight = 0;
        // A fixed height is kept, and the width is left uncapped. Otherwise, with a display 1080
        // wide and width UNSPECIFIED, the width is 1080 and the height is floor(1080 / 8.0) = 135.
        // An AT_MOST 100 height then lowers it to 100.
        if (hMode != MeasureSpec.EXACTLY) {
        	// A given width wider than the display is reduced to the display width only here,
        	// before the height is worked out from it.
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

    public AdTextView(Context context) {
		super(context);
		mContext = context;
	}


	public AdTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}


	public AdTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
}
