/*
 * Inflates the title bar layout into itself and styles its back, title and ok texts from XML
 * attributes. For each text, the text, color and size are applied only when the attribute is set.
 * The light background is set first. The ok button is hidden but keeps its space when it has no
 * text. Later code can switch the background, change the back text or handle back clicks.
 */
package com.draberen.feedbackhelper.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draberen.feedbackhelper.R;

/**
 * The feedback screen's title bar: back button, title and an ok button that shows only when it has a text
 * (styleable Feedback_Title), light or "deep".
 */
public class FeedbackTitle extends FrameLayout {

    private TextView mBackView;
    private TextView mTitleView;
    private TextView mOkView;

    public FeedbackTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.feedback_title_layout, this, true);
        mBackView = (TextView) findViewById(R.id.feedback_btn_back);
        mTitleView = (TextView) findViewById(R.id.feedback_tv_title);
        mOkView = (TextView) findViewById(R.id.feedback_btn_ok);
        // The light background is the default, and setDeepStyle can switch it later.
        setDeepStyle(false);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Feedback_Title);
        setupText(mTitleView, a, R.styleable.Feedback_Title_itemtitle, R.styleable.Feedback_Title_titleColor,
                R.styleable.Feedback_Title_titleSize);
        setupText(mBackView, a, R.styleable.Feedback_Title_backText, R.styleable.Feedback_Title_backTextColor,
                R.styleable.Feedback_Title_backTextSize);
        setupText(mOkView, a, R.styleable.Feedback_Title_okText, R.styleable.Feedback_Title_okTextColor,
                R.styleable.Feedback_Title_okTextSize);
        // Recycled only after all three texts have read their attributes.
        a.recycle();
        // INVISIBLE rather than GONE, so the button still takes its space. This is checked only
        // here, after the attributes are applied.
        mOkView.setVisibility(TextUtils.isEmpty(mOkView.getText()) ? INVISIBLE : VISIBLE);
    }

    private static void setupText(TextView view, TypedArray a, int text, int color, int size) {
        if (a.hasValue(text)) {
            view.setText(a.getText(text));
        }
        if (a.hasValue(color)) {
            view.setTextColor(a.getColorStateList(color));
        }
        if (a.hasValue(size)) {
            // getDimension already converts dp or sp to pixels, so the size is applied in PX
            // units; for example 18sp at density 2 and font scale 1 gives 36 px.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(size, 0));
        }
    }

    /** "deep": the host app's own title bar (title_bar_bg), else the library's light one. */
    public void setDeepStyle(boolean deep) {
        setBackgroundResource(deep ? R.drawable.title_bar_bg : R.drawable.titlebar_light);
    }

    public void setBackText(CharSequence text) {
        mBackView.setText(text);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        mBackView.setOnClickListener(listener);
    }
}
