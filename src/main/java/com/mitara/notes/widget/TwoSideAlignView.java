/*
 * A TextView subclass that lays out and paints its text itself instead of using the platform
 * layout. setText keeps only a processed string and clears the cached height, so the next
 * onMeasure splits the text into NotesLine objects through NotesLineParser at the available width.
 * onDraw then paints each line: nearly full lines are stretched to both edges, the rest are drawn
 * left aligned, and auto-link ranges get an underlined blue paint. While drawing, the rectangles
 * of links are stored on each line, and onTouchEvent hit-tests those rectangles on ACTION_DOWN, so
 * links only respond after at least one draw.
 */
package com.mitara.notes.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mitara.notes.R;
import com.mitara.notes.utils.CharacterUtils;
import com.mitara.notes.utils.LogTag;
import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesLinkify;

import java.util.ArrayList;
import java.util.List;

public class TwoSideAlignView extends TextView {

    private static final String TAG = "TwoSideAlignView";
    /**
     * Not final; when true it adds logging and debug rectangles, reapplies line spacing in
     * setTextContent, and switches justification to one uniform gap at every boundary.
     */
    private static boolean DEBUG = false;
    /**
     * measureHeight and onDraw both test this flag, so the extra paragraph gap is reserved in the
     * height and also drawn.
     */
    private static final boolean ENABLE_PARAGRAPH = true;
    private NotesLineParser mFormater;
    private String textContent;
    private float maxTextWidth = 0;
    /**
     * Width available to text: measured width minus horizontal padding. It is also the width the
     * parser wraps at and the reference for the 90% justification test.
     */
    private float mOneTextLineWidth = 0;
    private float lineSpace = 0;
    private Paint mNormalTextPaint;
    private TextPaint mLinkTextPaint;
    /**
     * Vertical advance per line. For example, a font height of 40 with line spacing 10 and mult
     * 1.2 gives 40 + 12 = 52.
     */
    private float mNoteLineHeigth = 0;
    private float mult = 1.2f;
    private float mFontHeight = 0;
    /**
     * Static, so each constructed view overwrites it for all instances. It is the baseline offset
     * of the first line.
     */
    private static int START_Y = 0;
    private List<NotesLine> mLines;

    private RectF mViewRect = new RectF();
    /**
     * Zero means the lines must be parsed again and the height recomputed on the next measure.
     */
    private int height = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public TwoSideAlignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        START_Y = (int)getResources().getDimension(R.dimen.two_side_align_view_start_y);

        lineSpace = getLineSpacingExtra();

        mNormalTextPaint = new Paint();
        mNormalTextPaint.setAntiAlias(true);
        mNormalTextPaint.setColor(getTextColors().getDefaultColor());
        mNormalTextPaint.setTextSize(getTextSize());
        mNormalTextPaint.setTypeface(getTypeface());

        mLinkTextPaint = new TextPaint();
        mLinkTextPaint.setAntiAlias(true);
        mLinkTextPaint.setTextSize(getTextSize());
        mLinkTextPaint.setUnderlineText(true);
        mLinkTextPaint.setColor(Color.BLUE);

        Paint.FontMetrics fm = mNormalTextPaint.getFontMetrics();
        // Distance from the font's top to its descent, used as the glyph height of a line.
        mFontHeight = fm.descent - fm.top;

        if (DEBUG) {
            float w = mNormalTextPaint.measureText("你");
            LogTag.d("TwoSideAlignViewFont", "   H:" +mFontHeight+"   W:"+w);
        }

        mNoteLineHeigth = mFontHeight + lineSpace * mult;
    }

    private void setTextContent(CharSequence text) {
        if (DEBUG) {
            setLineSpacing(lineSpace, mult);
        }
        // A null text is treated as an empty string before it is passed to
        // NStringUtils.addSpaceIfENConnectedCN. Setting height to 0 makes the requested layout
        // reparse the lines.
        textContent = NStringUtils.addSpaceIfENConnectedCN(text == null ? "" : text.toString());
        height = 0;
        requestLayout();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's own setText is never called, so its buffer stays untouched and the buffer
        // type is ignored. All drawing comes from textContent.
        setTextContent(text);
    }

    private boolean isAutoLink() {
        if (DEBUG) {
            LogTag.d(TAG, "AutoLinkMask: " + getAutoLinkMask());
        }
        // Any nonzero auto-link mask turns on link painting, link rectangles and touch dispatch.
        return getAutoLinkMask() != 0;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = measureMaxWidth(widthMeasureSpec);

        // Lines are parsed and height computed only while height is 0 (first measure or after new
        // text); later passes reuse the stored height.
        if (height == 0) {
            // The parse needs mOneTextLineWidth, which measureMaxWidth has just set, so the width
            // must be measured first.
            formatAndDrawLine();

            height = measureHeight(heightMeasureSpec);

            // The offset is added after the spec clamp in measureHeight, so the final height can
            // exceed an EXACTLY or AT_MOST size.
            height += getResources().getDimension(R.dimen.two_side_align_view_bottom_offset);
        }


        setMeasuredDimension(width, height);

        if (DEBUG) {
            mViewRect.set(0f, 0f, maxTextWidth, height);
            LogTag.i("MyView-onMeasure-> W:" + getWidth() + "  H:" + getHeight());
        }
    }

    private void formatAndDrawLine() {
        // If the whole text fits on one line, the wrap width shrinks to the text's own length. A
        // single short line then has a width ratio of 1, so it takes the justified path with
        // nothing left to spread. The shrunk width stays until a later EXACTLY or AT_MOST measure
        // resets it.
        if (!NStringUtils.isLargerThanViewWidth(mNormalTextPaint, textContent, mOneTextLineWidth)) {
            mOneTextLineWidth = NStringUtils.measureStringLen(mNormalTextPaint, textContent);
        }
        NotesDebug.d("formatAndDrawLine :" + getWidth() +"   geight:" + getHeight());
        mFormater = new NotesLineParser(mNormalTextPaint ,mOneTextLineWidth);
        mLines = mFormater.parse(0, textContent, getAutoLinkMask(), null);
        // Schedules a redraw so onDraw uses the new lines.
        postInvalidate();
    }

    private int measureMaxWidth(int widthMeasureSpec){
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        switch (specMode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                if (DEBUG) {
                    LogTag.d(TAG, "MeasureSpec.AT_MOST--"+specSize);
                }
                maxTextWidth = specSize;
                // Only an AT_MOST or EXACTLY spec updates the widths; any other mode keeps the
                // values from the previous measure.
                mOneTextLineWidth = maxTextWidth - getPaddingLeft() - getPaddingRight();
                break;
            default:
                break;
        }
        // Under UNSPECIFIED the previous width is returned, which is 0 on the first measure.
        return (int)maxTextWidth;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (DEBUG) {
            LogTag.d(TAG, "Left:" + left + "  Top:" +top + " Right:" + right +"  Bottom:"+bottom + "  Width:"+ (right - left));
        }
    }

    private int measureHeight(int measureSpec){
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        float result = 0;
        if (mLines != null && mLines.size() > 0) {

            // Example: 3 lines at 52 each with top and bottom padding of 8 gives 156 + 16 = 172.
            result = mLines.size() * mNoteLineHeigth + getPaddingBottom() + getPaddingTop();

            int lineSize = mLines.size();
            if (ENABLE_PARAGRAPH) {
                for (int i = 0; i < lineSize - 1; i++) {
                    String lineString = mLines.get(i).toString();
                    String nextLineString = mLines.get(i + 1).toString();
                    // A non-blank line ending in a newline and followed by a non-blank line adds
                    // 0.6 of a line. This matches the 1.6 step in onDraw, which is reached only
                    // for non-blank lines.
                    if (!TextUtils.isEmpty(lineString.trim()) && lineString.endsWith("\n") && !TextUtils.isEmpty(nextLineString.trim())) {
                        result += mNoteLineHeigth * 0.6f;
                    }
                }
            }
        }
        // EXACTLY replaces the computed content height with the spec size; AT_MOST caps it at the
        // spec size; UNSPECIFIED keeps it.
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                break;
            case MeasureSpec.EXACTLY:
                result= specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(result, specSize);
                break;
        }
        return (int)result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (DEBUG) {
            int color = mNormalTextPaint.getColor();
            mNormalTextPaint.setColor(Color.RED);
            Paint.Style mStyle = mNormalTextPaint.getStyle();
            mNormalTextPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(mViewRect, mNormalTextPaint);
            mNormalTextPaint.setColor(color);
            mNormalTextPaint.setStyle(mStyle);
        }

        // y is a baseline offset; getPaddingTop() is added to it at every draw call.
        float y = START_Y;
        int lineSize = mLines.size();

        if (mLines == null || lineSize <= 0) {
            return;
        }

        for (int i = 0; i < lineSize; i++) {
            NotesLine notesLine = mLines.get(i);
            String lineString = notesLine.toString();
            String nextLineString = "";
            if (i < (lineSize - 1)) {
                nextLineString = mLines.get(i + 1).toString();
            }
            // Blank lines only advance one line height, so they never get a paragraph gap.
            if (TextUtils.isEmpty(lineString.trim())) {
                y += mNoteLineHeigth;
                continue;
            }
            float lineW_viewW = 0.9f;
            // Example: with an available width of 1000, a line of 850 (ratio 0.85) is drawn left
            // aligned, while a line of 950 is justified unless isContainsOtherLanguage flags its
            // code points.
            if (notesLine.getLineWidth()/mOneTextLineWidth < lineW_viewW || NStringUtils.isContainsOtherLanguage(notesLine.getLineCodePoints())) {
                drawNormalLineWithClickableSpanIfNeed(canvas, y, notesLine);
            } else {
                drawSideAlignLineWithClickableSpanIfNeed(canvas, mNormalTextPaint, notesLine, mOneTextLineWidth, y);
            }
            if (isAutoLink() && notesLine.hasLinkSpec()) {
                // Link rectangles are rebuilt on every draw, so touch hit areas follow the latest
                // layout.
                addClickSpanRectFs(y, notesLine, canvas);
            }
            if (ENABLE_PARAGRAPH) {
                if (lineString.endsWith("\n") && !TextUtils.isEmpty(nextLineString.trim())) {
                    // One line plus the 0.6 paragraph gap reserved in measureHeight.
                    y += 1.6f * mNoteLineHeigth;
                } else {
                    y += mNoteLineHeigth;
                }
            } else {
                y += mNoteLineHeigth;
            }
        }
    }

    private void drawNormalLineWithClickableSpanIfNeed(Canvas canvas, float y, NotesLine notesLine) {
        float startDrawX = getPaddingLeft();
        if (notesLine.isNeedAdjustStartX()) {
            // Lines flagged isNeedAdjustStartX start one space width further left.
            startDrawX -= mNormalTextPaint.measureText(" ");
        }
        canvas.drawText(notesLine.toString(), startDrawX, getPaddingTop() + y, mNormalTextPaint);
        if (isAutoLink() && notesLine.hasLinkSpec()) {
            ArrayList<NotesLinkify.LinkSpec> links = notesLine.getLinkSpecs();
            for (NotesLinkify.LinkSpec linkSpec : links) {
                // The link's x offset is the unstretched width of the characters before it on the
                // line.
                int startX = (int)NStringUtils.measureStringLen(mNormalTextPaint, String.valueOf(notesLine.getLineChars(), 0, linkSpec.start));
                // The link end is clamped to the line length, because a link can run past the end
                // of this line.
                int endIndex = linkSpec.end > notesLine.getLineCharCount() ? notesLine.getLineCharCount() : linkSpec.end;
                // Paints the link slice again over the normal text, using the underlined blue
                // paint.
                canvas.drawText(notesLine.getLineChars(), linkSpec.start, (endIndex - linkSpec.start), startX + startDrawX, y + getPaddingTop(), mLinkTextPaint);
                LogTag.i("drawLinkString: " + String.valueOf(notesLine.getLineChars()));
            }
        }
    }

    private void drawSideAlignLineWithClickableSpanIfNeed(Canvas canvas, Paint drawPaint, NotesLine notesLine, float viewMaxWidth, float y) {
        float x = 0;
        int spaceCodePoint = " ".codePointAt(0);
        int[] codePoints = notesLine.getLineCodePoints();
        ArrayList<NotesLine.LinkSpecCodePoint> linkCodePoints = notesLine.getLinkSpecCodePoints();
        float[] everyCodePointWidths = notesLine.charWidths;
        float lineWidth = notesLine.getLineWidth();
        boolean isAutoLink = isAutoLink() && notesLine.hasLinkSpec();

        // When CharacterUtils.isEndPun accepts the last code point, the target width grows by 40%
        // of that glyph's width, so the punctuation hangs partly past the right edge.
        if (CharacterUtils.isEndPun(codePoints[codePoints.length - 1])) {
            viewMaxWidth += everyCodePointWidths[everyCodePointWidths.length - 1] * 0.4f;
        }

        // The target widens by one space and drawing starts one space to the left, matching the
        // shift in drawNormalLineWithClickableSpanIfNeed.
        if (notesLine.isNeedAdjustStartX()) {
            float blackW = drawPaint.measureText(" ");
            viewMaxWidth += blackW;
            x = -1 * blackW;
        }

        // Spare width spread evenly over the gaps between code points. Example: a target of 1000,
        // a line width of 940 and 11 code points give 60 / 10 = 6 per gap.
        float interval = (viewMaxWidth - lineWidth) / (codePoints.length - 1);
        if (notesLine.isNeedAdjustStartX()) {
            x += -1 * interval;
        }

        // Boundaries between a space and a non-space get no extra spacing
        int delIntervalCount = 0;
        // Counts the boundaries between a space and a non-space. The drawing loop below skips the
        // same boundaries.
        for (int i = 0; i < codePoints.length - 1; i++) {
            int current = codePoints[i];
            int next = codePoints[i + 1];
            if ((current != spaceCodePoint && next == spaceCodePoint)
                    || (current == spaceCodePoint && next != spaceCodePoint)) {
                delIntervalCount++;
            }
        }

        float ignoreInterval;
        if (delIntervalCount == 0) {
            ignoreInterval = interval;
        } else {
            // The spare width goes only to the remaining gaps. Example: 60 spare, 11 code points
            // and 2 space boundaries give 60 / 8 = 7.5 per gap.
            ignoreInterval = (viewMaxWidth - lineWidth) / (codePoints.length - 1 - delIntervalCount);
        }

        for (int i = 0; i < codePoints.length; i++) {
            boolean isInLink = false;
            if (isAutoLink) {
                for (NotesLine.LinkSpecCodePoint lp : linkCodePoints) {
                    // A code point belongs to a link when its index lies in [startCodePoint,
                    // endCodePoint). Empty ranges are ignored.
                    if (i >= lp.startCodePoint && i < lp.endCodePoint && lp.endCodePoint > lp.startCodePoint) {
                        isInLink = true;
                    }
                }
            }
            Paint paint = isInLink ? mLinkTextPaint : drawPaint;
            // Character.toChars returns a surrogate pair for supplementary code points, so each
            // code point is drawn as one glyph.
            char[] toDraw = Character.toChars(codePoints[i]);
            canvas.drawText(toDraw, 0, toDraw.length, x + getPaddingLeft(), y + getPaddingTop(), paint);
            int currentCodePoint = codePoints[i];
            int nextCodePoint = (i < codePoints.length - 1) ? codePoints[i + 1] : -1;
            if(DEBUG){
                x = x + interval + everyCodePointWidths[i];
            } else if ((currentCodePoint != spaceCodePoint && nextCodePoint == spaceCodePoint)
                    || (currentCodePoint == spaceCodePoint && nextCodePoint != spaceCodePoint)) {
                // Space boundaries advance only by the glyph width, which keeps spaces at their
                // natural size.
                x += everyCodePointWidths[i];
            } else {
                x = x + ignoreInterval + everyCodePointWidths[i];
            }
        }
    }

    private void addClickSpanRectFs(float y, NotesLine noteLine, Canvas canvas) {
        ArrayList<NotesLinkify.LinkSpec> links = noteLine.getLinkSpecs();
        String toDrawString = noteLine.toString();
        char[] toDrawChars = toDrawString.toCharArray();
        // Both arrays are index-aligned with links, which lets getClickedSpanId map a rectangle
        // back to its span.
        Spannable[] spannables = new SpannableString[links.size()];
        RectF[] spanRefs = new RectF[links.size()];
        for(int i = 0; i < links.size(); i++) {
            NotesLinkify.LinkSpec ls = links.get(i);
            int startX = (int)(NStringUtils.measureStringLen(mNormalTextPaint, String.valueOf(toDrawChars, 0, ls.start)));
            int linkEnd = (ls.end > noteLine.getLineCharCount() ? noteLine.getLineCharCount() : ls.end);
            // The end x uses the same clamped end as the drawn link, measured on unstretched text
            // from the line start.
            int endX = (int)(NStringUtils.measureStringLen(mNormalTextPaint, String.valueOf(toDrawChars, 0, linkEnd)));

            // For lines flagged isLongLine the span holds the link's full content; otherwise it
            // holds only the part of the link on this line.
            if (noteLine.isLongLine()) {
                spannables[i] = NStringUtils.createSpannable(ls.content);
            } else {
                spannables[i] = NStringUtils.createSpannable(toDrawString.substring(ls.start, ls.end));
            }
            // The vertical bounds come from the baseline. Example: y 100, line height 52,
            // lineSpace*mult 12 and padding top 8 give a top of 100 - 52 + 24 + 8 = 80 and a
            // bottom of 12 + 100 + 8 = 120.
            RectF rf = new RectF(getPaddingLeft() + startX, y - mNoteLineHeigth + lineSpace * mult * 2 + getPaddingTop(), getPaddingLeft() + endX, lineSpace * mult + y + getPaddingTop());
            spanRefs[i] = rf;
            if (DEBUG) {
                int color = mNormalTextPaint.getColor();
                mNormalTextPaint.setColor(Color.RED);
                Paint.Style mStyle = mNormalTextPaint.getStyle();
                mNormalTextPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rf, mNormalTextPaint);
                mNormalTextPaint.setColor(color);
                mNormalTextPaint.setStyle(mStyle);
            }
        }
        // Stored on the line for the hit test in onTouchEvent.
        noteLine.setClickSpanRectFs(spanRefs, spannables) ;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isAutoLink()) {
                    float x = event.getX();
                    float y = event.getY();
                    int clickedSpanId = -1;
                    for (NotesLine line : mLines) {
                        // The first line whose stored rectangle contains the touch point gets its
                        // span's onClick. The method then returns false without passing the event
                        // to TextView.
                        if ((clickedSpanId = line.getClickedSpanId(x, y)) != -1) {
                            line.getClickableSpan(clickedSpanId).onClick(this);
                            return result;
                        }
                    }
                    if (DEBUG) {
                        LogTag.d(TAG, "onTouch_DownX:"+x+"  Y:"+y);
                    }
                }
                // Downs that hit no link, or any down when auto-link is off, go to TextView's
                // normal handling.
                result = super.onTouchEvent(event);
                break;
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }
}
