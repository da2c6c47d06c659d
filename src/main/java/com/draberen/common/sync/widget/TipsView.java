/*
 * TextView that left-aligns its text when the measured width exceeds the tips_view_max_width
 * dimension and centers it otherwise. The check runs again after each change of text, text
 * appearance or text size, so the gravity follows the current content and size.
 */
package com.draberen.common.sync.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.draberen.common.sync.R;

public class TipsView extends TextView {

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TipsView(Context context) {
        super(context);
    }

    public TipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextAlignMode();
    }

    /**
     * Measures with a new Paint that carries only the view's text size, so typeface and letter
     * spacing play no part in the width. Null text counts as 0.
     */
    private float caculateTextWidth() {
        Paint paint = new Paint();
        paint.setTextSize(getTextSize());
        CharSequence text = getText();
        if (text == null) {
            return 0;
        } else {
            float textWidth = paint.measureText(getText().toString()); // measure text
            return textWidth;
        }
    }

    /**
     * For example, with a 300 px maximum, a 320 px string gets LEFT and a 280 px string gets
     * CENTER. A width exactly equal to the maximum stays centered.
     */
    private void setTextAlignMode() {
        float maxTextW = getContext().getResources().getDimensionPixelSize(R.dimen.tips_view_max_width);
        if (caculateTextWidth() > maxTextW) {
            this.setGravity(Gravity.LEFT);
        } else {
            this.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        setTextAlignMode();
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
        setTextAlignMode();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        setTextAlignMode();
    }
}
