/*
 * Image view that rebuilds its image matrix each time its frame is set, so the drawable is placed
 * for the new size before drawing.
 */
package com.mitara.notes.widget.notespic;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DetailNoteImage extends ImageView{
	 /**
	  * Desired height in pixels including padding; the padding is subtracted before scaling.
	  */
	 private int mImageHopeH;
	 private boolean mIsBlur = false;
	 public DetailNoteImage(Context ctx, AttributeSet attrs){
			super(ctx, attrs);
		}
	 
	 public void setImageHopeH(int iamgeHopeH)
	 {
		 mImageHopeH = iamgeHopeH;
	 }
	 
     public void setIsBlur(boolean isBlur)
     {
    	 mIsBlur = isBlur;
     }
	 
    @Override 
    protected boolean setFrame(int l, int t, int r, int b) { 
    	boolean result = super.setFrame(l, t, r, b); 
    	if(this.getDrawable()!=null){
    		float original_width = this.getDrawable().getIntrinsicWidth();
    		float original_height = this.getDrawable().getIntrinsicHeight();
    		float vwidth = this.getWidth() - getPaddingLeft() - getPaddingRight();
    		float vHeight = this.getHeight() - getPaddingTop() - getPaddingBottom();
    		float vHopeHeight = mImageHopeH - getPaddingTop() - getPaddingBottom();
    		float scaleWidth = 0.0f;
    		float scaleHeight = 0.0f;
    		Matrix m = new Matrix();
    		// Blurred images are stretched on each axis separately to fill the content box
    		// exactly.
    		if(mIsBlur)
    		{
    			scaleWidth = vwidth / original_width;
        		scaleHeight = vHeight / original_height;
        		m.setScale(scaleWidth, scaleHeight);
    		}
    		else
    		{
    			scaleWidth = vwidth / original_width;
    			// The uniform scale fits the width, then shrinks if the height would pass the hope
    			// height; the vertical scale is then stretched by the actual-to-hope height ratio.
    			if((original_height * scaleWidth) > vHopeHeight)
    			{
    				scaleWidth = vHopeHeight / original_height;
    			}
    			scaleHeight = (vHeight / vHopeHeight) * scaleWidth;
    			m.setScale(scaleWidth, scaleHeight);
    			// Adding 0.5 before the int cast rounds non-negative offsets half up; both centre
    			// with the uniform scale, e.g. 200x100 into width 400 and hope 150 gives scale
    			// 0.75, dx 125, dy 38.
    			final float dx = (int) (((vwidth - (original_width * scaleWidth)) * 0.5f) + 0.5f);
    			final float dy = (int) (((vHopeHeight - (original_height * scaleWidth)) * 0.5f) + 0.5f);
    			m.postTranslate(dx, dy);
    		}
    		
    		this.setImageMatrix(m); 
    	}
    	return result;
    }
}
