/*
 * Lays out and paints Markdown-formatted note text as a custom TextView. setText stores the text
 * and clears the cached height. The next onMeasure has the parser split the text into MarkdownLine
 * objects, each holding wrapped NotesLine rows, and sums their row heights. onDraw walks the same
 * rows to place baselines, draws a quote bar once per quote line, and hands each row to
 * drawSideAlignComplexLine. That method either justifies the row across the content width or falls
 * back to plain, bold-span or bullet drawing. Paint relies on mMarkdownLines from the measure
 * pass, so measuring must come before drawing.
 */
package com.mitara.notes.markdown.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mitara.notes.R;
import com.mitara.notes.markdown.BoldSpec;
import com.mitara.notes.markdown.MarkdownConstances.MarkdownTag;
import com.mitara.notes.markdown.MarkdownLine;
import com.mitara.notes.markdown.MarkdownLineParser;
import com.mitara.notes.utils.CharacterUtils;
import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.widget.NotesLine;

import java.util.ArrayList;
import java.util.List;

public class MarkdownView extends TextView {

    /**
     * When true, onDraw gives a row that ends with a return and is followed by non-empty text 1.6
     * row heights of advance instead of one; measureHeight adds its 0.6 extra without checking
     * this flag.
     */
    private static final boolean ENABLE_PARAGRAPH = true;
    private static final boolean DEBUG = false;
    // 对齐时的长度：小于此比例不执行强行对齐操作
    private static final float sLINR_VIEWW = 0.90f;

    /**
     * Replaced with a new instance on every setTextContent and used only in onMeasure, while the
     * cached height is zero.
     */
    private MarkdownLineParser formater;
    /**
     * Filled by the parser in onMeasure and read by both measureHeight and onDraw, so the two walk
     * the same rows.
     */
    private List<MarkdownLine> mMarkdownLines = null;

    private float mMaxTextWidth = 0;
    /**
     * Measured width minus horizontal padding; it is the target width that justified rows are
     * stretched to.
     */
    private float mOneTextLineWidth = 0;
    private float mLineSpacingExtra = 0.0f;
    /**
     * Scales the line spacing extra, so one row is font height + extra * 1.2; for font height 40
     * and extra 10 a row is 52.
     */
    private float mult = 1.2f;
    // no initializer: the TextView constructor has already set it through setText
    private String mTextContent;

    /**
     * No member of this class changes it, so justification depends only on the width-ratio and
     * language checks in isCanDrawSideAlign.
     */
    private boolean mIsEnableSideAlign = true;
    /**
     * Horizontal offset of the quote bar from the left padding, taken from the styled attributes.
     */
    private float mQuoteLineMarginLeft = 0;

    private Paint mQuotePaint = new Paint();

    private float mTitleBigSize = 0;
    private float mTitleMiddleSize = 0;
    private float mTitleSmallSize = 0;
    private float mQuoteContentMarginLeft = 0;
    private float mContentMarginTOp = 0;
    private float mListMarginLeft = 0;
    private Rect rect = new Rect();
    private RectF mViewRect = new RectF();
    /**
     * Passed as the last argument to the parser on each parse; 7 until setMarkdownTitleTag changes
     * it.
     */
    private int mTitleTag = 7;

    private float mListHeadPointR = 0;
    /**
     * Zero means not yet measured; otherwise it holds the cached measured height that onMeasure
     * reports on every pass.
     */
    private int height = 0;

    public MarkdownView(Context context) {
        super(context);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads the dimens and styled attributes; the other two constructors
        // leave sizes, margins and quote paint at their field defaults.
        this.mListHeadPointR = context.getResources().getDimension(R.dimen.markdown_list_head_point_r);
        mLineSpacingExtra = getLineSpacingExtra();
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MarkDownView);
        // Attributes are read by index: 0 quote bar colour (default opaque black), 1 bar stroke
        // width, 2 bar left margin, 3 to 5 big, middle and small title sizes, 6 quote content
        // margin, 7 top margin, 8 list margin.
        int quoteLineColor = a.getColor(0, 0xFF000000);
        float quoteLineMarginLeft = a.getDimension(2, 0);
        float quoteLineWidth = a.getDimension(1, 1);
        mTitleBigSize = a.getDimension(3, 0);
        mTitleMiddleSize = a.getDimension(4, 0);
        mTitleSmallSize = a.getDimension(5, 0);
        mQuoteContentMarginLeft = a.getDimension(6, 0);
        mContentMarginTOp = a.getDimension(7, 0);
        mListMarginLeft = a.getDimension(8, 0);

        mQuotePaint.setAntiAlias(true);
        mQuotePaint.setColor(quoteLineColor);
        mQuotePaint.setStrokeWidth(quoteLineWidth);
        mQuoteLineMarginLeft = quoteLineMarginLeft;

        // Recycled only after every index has been read, since the TypedArray cannot be used
        // afterwards.
        a.recycle();
    }

    public MarkdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text is only stored here; it is parsed on the next measure pass, which the cleared height
        // lets run again, and the buffer type is ignored.
        setTextContent(text);
        height = 0;
        requestLayout();
    }

    /**
     * set Markdown title size tag
     */
    public void setMarkdownTitleTag(int tag) {
        // The tag only reaches the parser on the next parse, and onMeasure parses only while
        // height is zero, so a tag set after the first measure applies after the next setText.
        this.mTitleTag = tag;
    }

    private void setTextContent(CharSequence text) {
        // 自动添加空格
        mTextContent = NStringUtils.addSpaceIfENConnectedCN(text.toString());
        // A fresh parser per text keeps no state from the previous content.
        formater = new MarkdownLineParser();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawText takes a baseline, so this is the baseline of the first row; each later row
        // moves it down by one or 1.6 row heights.
        float starDrawY = mContentMarginTOp;
        NotesLine lastNotesLine = null;
        MarkdownLine lastMarkdownLine = null;
        for (MarkdownLine mdLine : mMarkdownLines) {
            float starDrawX = getPaddingLeft();
            // Row height for every notes line of this markdown line; with font height 40, extra 10
            // and mult 1.2 it is 40 + 12 = 52.
            float eachDrawHeight = mdLine.getFontHeight() + mLineSpacingExtra * mult;
            Paint normalTextPaint = mdLine.getPaint();
            Paint boldPaint = mdLine.getBoldPaint();
            List<NotesLine> noteLines = mdLine.getNotesLines();
            // Makes the quote bar be drawn once per markdown line, on its first row, with a length
            // that covers all its rows.
            boolean quoteHasDrawed = false;
            for (int i = 0; i < noteLines.size(); i++) {
                NotesLine notesLine = noteLines.get(i);
                String oriStr = notesLine.toString();
                // 以\n结尾的行 这里把\n去除掉
                String str = notesLine.isEndWithReture() ? oriStr.substring(0, oriStr.length() - 1) : oriStr;
                NotesLine nextLine = i < noteLines.size() - 1 ? noteLines.get(i + 1) : null;
                // lastNotesLine is non-null only after the last row of the previous markdown line,
                // so this block runs only on the first row of a following markdown line; the
                // advance into a new markdown line happens here, not at the end of the previous
                // one.
                if (ENABLE_PARAGRAPH && lastNotesLine != null) {
                    if (lastNotesLine.isEmptyLine() || !lastNotesLine.isEndWithReture() || notesLine.isEmptyLine()) {
                        // 前一行为空行或者  前一行不是以换行结尾(一个段落的换行)  或者 当前行是空行 这三种情况下不绘制段落
                        starDrawY += eachDrawHeight;
                    } else if (isQuoteTag(lastMarkdownLine) && isQuoteTag(mdLine)) {// 前一行是引用 当前行也是引用 不加段落
                        starDrawY += eachDrawHeight;
                    } else {
                        // 段落额外增加0.6倍行高
                        starDrawY += (eachDrawHeight * 1.6);
                    }
                    lastNotesLine = null;
                }
                if (!quoteHasDrawed) {
                    drawQuoteBlockLine(canvas, starDrawY, eachDrawHeight, mdLine, starDrawX, noteLines);
                    quoteHasDrawed = true;
                }
                // Only the last row is remembered, so the gap before the next markdown line is
                // judged on how this line ends.
                lastNotesLine = i == noteLines.size() - 1 ? notesLine : null;
                // List rows are shifted right by the list margin and their justify width shrinks
                // by the same amount, keeping the right edge fixed.
                if (mdLine.getMarkdownTag() == MarkdownTag.list || mdLine.getMarkdownTag() == MarkdownTag.numberList) {
                    drawSideAlignComplexLine(canvas, starDrawX + mListMarginLeft, starDrawY, normalTextPaint,
                            boldPaint, notesLine, str, mdLine.getMarkdownTag(), getOneLineWidth() - mListMarginLeft);
                } else {
                    if (isCenterTag(mdLine)) {
                        // Negating the width makes the width ratio in isCanDrawSideAlign
                        // non-positive for a non-negative row width, so centered rows are never
                        // justified and go through drawComplexLine.
                        float canvasWidth = -getOneLineWidth();
                        // Centering uses the whole view width, not the padded content width; a 400
                        // px row in a 1080 px view starts at x = 340.
                        float centerStarDrawX = (getWidth() - normalTextPaint.measureText(str)) / 2;
                        drawSideAlignComplexLine(canvas, centerStarDrawX, starDrawY, normalTextPaint, boldPaint,
                                notesLine, str, mdLine.getMarkdownTag(), canvasWidth);
                    } else if (isQuoteTag(mdLine)){
                        drawSideAlignComplexLine(canvas, starDrawX + mQuoteContentMarginLeft, starDrawY, normalTextPaint, boldPaint, notesLine, str,
                                mdLine.getMarkdownTag(), getOneLineWidth() - mQuoteContentMarginLeft);
                    } else {
                        drawSideAlignComplexLine(canvas, starDrawX, starDrawY, normalTextPaint, boldPaint, notesLine, str,
                                mdLine.getMarkdownTag(), getOneLineWidth());
                    }

                }
                // The last row gets no advance here; its advance is applied by the block at the
                // top when the next markdown line starts.
                if (i < noteLines.size() - 1) {
                    if (ENABLE_PARAGRAPH && nextLine != null && notesLine.isEndWithReture()
                            && !notesLine.isEmptyLine() && !nextLine.isEmptyLine()) {
                        // Paragraph break inside one markdown line: with a 52 px row this advances
                        // 83.2 px instead of 52.
                        starDrawY += 1.6f * eachDrawHeight;
                    } else {
                        starDrawY += eachDrawHeight;
                    }
                }
            }
            lastMarkdownLine = mdLine;
        }
    }

    /**
     * The bar's top is one font height above the first baseline and its length is rows × row
     * height; its x is the left padding plus the quote line margin.
     */
    private void drawQuoteBlockLine(Canvas canvas, float y, final float eachDrawHeight, MarkdownLine mdLine,
            float startDrawX, List<NotesLine> noteLines) {
        if (isQuoteTag(mdLine)) {
            float starQuoteY = y - mdLine.getFontHeight();
            float quoteLine_X = mQuoteLineMarginLeft + startDrawX;
            canvas.drawLine(quoteLine_X, starQuoteY, quoteLine_X,
                    starQuoteY + noteLines.size() * eachDrawHeight, mQuotePaint);
        }
    }

    /**
     * A null line returns false, which lets onDraw and measureHeight pass the still-null previous
     * line on the first iteration.
     */
    private boolean isQuoteTag(MarkdownLine mdLine) {
        boolean result = false;
        if (mdLine != null) {
            MarkdownTag t = mdLine.getMarkdownTag();
            result = t == MarkdownTag.quote || t == MarkdownTag.quoteList
                    || t == MarkdownTag.quoteListSpace;
        }
        return result;
    }

    private float getOneLineWidth() {
        return mOneTextLineWidth;
    }

    /**
     * A row is justified only if its width is more than 90% of the target width and it has no code
     * points that NStringUtils treats as another language; in a 300 px target, 270 px gives 0.9
     * and is not stretched, 280 px gives 0.93 and is.
     */
    private boolean isCanDrawSideAlign(NotesLine notesLine, float canvasWidth) {
        return mIsEnableSideAlign
                && (notesLine.getLineWidth() / (canvasWidth) > sLINR_VIEWW)
                && !NStringUtils.isContainsOtherLanguage(notesLine.getLineCodePoints());
    }

    /**
     * Every centered plain, title and head variant, trimmed or not, plus centered bold counts as
     * centered.
     */
    private boolean isCenterTag(MarkdownLine mdLine) {
        MarkdownTag tag = mdLine.getMarkdownTag();
        return (tag == MarkdownTag.center || tag == MarkdownTag.centerBigTitle
                || tag == MarkdownTag.centerMiddleTitle
                || tag == MarkdownTag.centerSmallTitle
                || tag == MarkdownTag.centerSmallTitleTrim
                || tag == MarkdownTag.centerMiddleTitleTrim
                || tag == MarkdownTag.centerBigTitleTrim
                || tag == MarkdownTag.headCenterBig
                || tag == MarkdownTag.headCenterBigTrim
                || tag == MarkdownTag.headCenterMiddle
                || tag == MarkdownTag.headCenterMiddleTrim
                || tag == MarkdownTag.headCenterSmall
                || tag == MarkdownTag.headCenterSmallTrim
                || tag == MarkdownTag.centerBold);
    }

    /**
     * Draws a row without stretching: normal gaps and bold spans are laid out left to right using
     * measured widths, and rows without spans are drawn plainly or with a bullet.
     */
    private void drawComplexLine(Canvas canvas, float startDraw_X, float startDraw_Y,
            Paint normalTextPaint, Paint bPaint, NotesLine notesLine, String str,
            MarkdownTag t, float canvasWidth) {
        ArrayList<BoldSpec> toDrawSpec = notesLine.getBoldSpecs();
        if (!toDrawSpec.isEmpty()) {
            int textStart = 0;
            float hasDrawLen = startDraw_X;
            for (int j = 0; j < toDrawSpec.size(); j++) {
                BoldSpec boldSpec = toDrawSpec.get(j);
                // Negative span bounds are clamped to zero and end is capped at the string length,
                // so substring and drawText stay within the string.
                int start = boldSpec.start <= 0 ? 0 : boldSpec.start;
                int end = boldSpec.end <= 0 ? 0 : boldSpec.end;
                end = boldSpec.end >= str.length() ? str.length() : end;
                if (start > textStart) {
                    canvas.drawText(str, textStart, start, startDraw_X, startDraw_Y,
                            normalTextPaint);
                }
                // hasDrawLen advances by the width of the normal gap before this span, so the bold
                // text starts right after it; for "abcdef" with a bold span 2..4, "cd" starts at x
                // + width("ab").
                hasDrawLen += NStringUtils.measureStringLen(normalTextPaint, str.substring(textStart,
                        start));
                bPaint.getTextBounds(str, 0, start, rect);
                canvas.drawText(str, start, end, hasDrawLen, startDraw_Y, bPaint);
                hasDrawLen += NStringUtils.measureStringLen(bPaint, str.substring(start, end));
                // Only after the last span is the rest of the row drawn in the normal paint; gaps
                // between spans are drawn at the top of the next iteration.
                if (end < str.length() && j == toDrawSpec.size() - 1) {// 最后一个特殊字符之后的文本
                    canvas.drawText(str, end, str.length(), hasDrawLen, startDraw_Y,
                            normalTextPaint);
                }
                // The next normal gap starts where the bold span ended, in both x and character
                // index.
                startDraw_X = hasDrawLen;
                textStart = end;
            }
        } else {
            // Reached for rows without bold spans; those that pass the justify check are
            // stretched, the rest are drawn as measured.
            if (isCanDrawSideAlign(notesLine, canvasWidth)) {
                drawLinkCodePoints(canvas, startDraw_X, startDraw_Y, normalTextPaint, notesLine,
                        canvasWidth);
            } else {
                // A leading "●" is replaced by a filled circle centered in that glyph's width and
                // raised a quarter of the font height from the baseline; the remaining text
                // follows after the glyph width.
                if (str.startsWith("●")) {
                    float[] everyCodePointWidth = notesLine.charWidths;
                    Paint.FontMetrics fontMetrics = normalTextPaint.getFontMetrics();
                    float mFontHeight = fontMetrics.descent - fontMetrics.top;
                    canvas.drawCircle(everyCodePointWidth[0] / 2 + startDraw_X, startDraw_Y
                            - mFontHeight / 4, this.mListHeadPointR, normalTextPaint);
                    canvas.drawText(str.substring(1, str.length()), everyCodePointWidth[0]
                            + startDraw_X, startDraw_Y, normalTextPaint);
                } else {
                    canvas.drawText(str, startDraw_X, startDraw_Y, normalTextPaint);
                }
            }
        }
    }

    /**
     * Justifies a row by drawing each code point separately and spreading the leftover width
     * evenly over the gaps between them.
     */
    private void drawLinkCodePoints(Canvas canvas, float startDraw_X, float startDraw_Y,
            Paint drawPaint, NotesLine notesLine, float canvasWidth) {
        int[] codePoints = notesLine.getLineCodePoints();
        float[] everyCodePointWidth = notesLine.charWidths;
        float lineWidth = notesLine.getLineWidth();
        // For trailing punctuation the target grows by 40% of the last glyph's width, letting that
        // mark reach slightly past the right edge.
        if (CharacterUtils.isEndPun(codePoints[codePoints.length - 1])) {
            canvasWidth = canvasWidth
                    + everyCodePointWidth[everyCodePointWidth.length - 1] * 0.40f;
        }
        float blackW = 0;
        // For rows flagged by the NotesLine, the target grows by one space width and the start
        // moves left by a space plus one gap; if the first code point is that space, the second
        // glyph then lands at the original x.
        if (notesLine.isNeedAdjustStartX()) {
            blackW = drawPaint.measureText(" ");
            canvasWidth = canvasWidth + blackW;
        }
        // Leftover width divided over n - 1 gaps; a 300 px target holding 11 code points 280 px
        // wide gives 2 px per gap.
        float interval = (canvasWidth - lineWidth) / (codePoints.length - 1);
        if (notesLine.isNeedAdjustStartX()) {
            startDraw_X -= blackW + interval;
        }
        for (int i = 0; i < codePoints.length; i++) {
            char[] toDraw = Character.toChars(codePoints[i]);
            // A leading bullet is drawn as a circle like in drawComplexLine, but still advances by
            // its own glyph width and one gap.
            if (i == 0 && new String(toDraw).startsWith("●")) {
                Paint.FontMetrics fontMetrics = drawPaint.getFontMetrics();
                float mFontHeight = fontMetrics.descent - fontMetrics.top;
                canvas.drawCircle(everyCodePointWidth[i] / 2 + startDraw_X, startDraw_Y
                        - mFontHeight / 4, this.mListHeadPointR, drawPaint);
            } else {
                canvas.drawText(toDraw, 0, toDraw.length, startDraw_X, startDraw_Y, drawPaint);
            }
            startDraw_X = startDraw_X + interval + everyCodePointWidth[i];
        }
    }

    /**
     * Chooses the drawing path for one row: justified with per-glyph bold, justified plain, or
     * unjustified via drawComplexLine.
     */
    private void drawSideAlignComplexLine(Canvas canvas, float startDraw_X, float startDraw_Y,
            Paint normalTextPaint, Paint boldPaint, NotesLine notesLine, String str,
            MarkdownTag t, float canvasWidth) {
        ArrayList<BoldSpec> toDrawSpec = notesLine.getBoldSpecs();
        if (isCanDrawSideAlign(notesLine, canvasWidth)) {
            if (!toDrawSpec.isEmpty()) {
                int[] codePoints = notesLine.getLineCodePoints();
                float[] everyCodePointWidth = notesLine.charWidths;
                float lineWidth = notesLine.getLineWidth();
                // The same punctuation and start-x adjustments as in drawLinkCodePoints, so bold
                // and plain justified rows line up alike.
                if (CharacterUtils.isEndPun(codePoints[codePoints.length - 1])) {
                    canvasWidth = canvasWidth + everyCodePointWidth[everyCodePointWidth.length - 1]
                            * 0.40f;
                }
                float blackW = 0;
                if (notesLine.isNeedAdjustStartX()) {
                    blackW = normalTextPaint.measureText(" ");
                    canvasWidth = canvasWidth + blackW;
                }
                float interval = (canvasWidth - lineWidth) / (codePoints.length - 1);
                if (notesLine.isNeedAdjustStartX()) {
                    startDraw_X -= blackW + interval;
                }

                for (int i = 0; i < codePoints.length; i++) {
                    Paint textPaint = normalTextPaint;
                    char[] toDraw = Character.toChars(codePoints[i]);
                    // Bold spans here are matched against the code point index, half-open [start,
                    // end), with negative bounds clamped to zero; the first matching span decides
                    // the paint.
                    for (BoldSpec bs : toDrawSpec) {
                        int start = bs.start <= 0 ? 0 : bs.start;
                        int end = bs.end <= 0 ? 0 : bs.end;
                        if (i >= start && i < end) {
                            textPaint = boldPaint;
                            break;
                        }
                    }
                    canvas.drawText(toDraw, 0, toDraw.length, startDraw_X, startDraw_Y, textPaint);
                    startDraw_X = startDraw_X + interval + everyCodePointWidth[i];
                }
            } else {
                drawLinkCodePoints(canvas, startDraw_X, startDraw_Y, normalTextPaint, notesLine,
                        canvasWidth);
            }
        } else {
            drawComplexLine(canvas, startDraw_X, startDraw_Y, normalTextPaint, boldPaint, notesLine,
                    str, t, canvasWidth);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureMaxWidth(widthMeasureSpec);
        // Parsing and height measuring run only while height is still zero, so later measure
        // passes reuse the first result even if the width changes; setText resets height.
        if (this.height == 0) {
            // The parser wraps to the padded content width and receives the view's text size,
            // default text colour, title sizes, list and quote margins and title tag.
            this.mMarkdownLines = formater.parse(mTextContent,
                    width - getPaddingLeft() - getPaddingRight(), this.getTextSize(),
                    this.getTextColors().getDefaultColor(),
                    this.mTitleBigSize, this.mTitleMiddleSize, this.mTitleSmallSize,
                    mListMarginLeft, mQuoteContentMarginLeft, mTitleTag);
            this.height = measureHeight(heightMeasureSpec);
            // 只在第一次OnMeasure之后调用postInvalidate
            postInvalidate();
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Returns the measured width as an int, so a fractional spec size is truncated.
     */
    private int measureMaxWidth(int widthMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (specMode) {
        case MeasureSpec.AT_MOST:
        case MeasureSpec.EXACTLY:
            // AT_MOST and EXACTLY update the widths; under UNSPECIFIED the earlier value is
            // returned, which is 0 on the first pass.
            mMaxTextWidth = MeasureSpec.getSize(widthMeasureSpec);
            mOneTextLineWidth = mMaxTextWidth - getPaddingLeft() - getPaddingRight();
            break;
        default:
            break;
        }
        return (int) mMaxTextWidth;
    }

    /**
     * Adds up the same rows that onDraw lays out: one row height per notes line plus 0.6 of a row
     * for each paragraph gap, then both paddings, and finally applies the measure spec mode.
     */
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        float result = 0;

        // 计算绘制的行数进而计算高度
        String lastNotesLineString = null;
        MarkdownLine lastMarkdownLine = null;
        for (MarkdownLine markdownLine : mMarkdownLines) {
            int lineSize = markdownLine.getNotesLines().size();
            // A markdown line with no notes lines still counts as one row.
            lineSize = lineSize == 0 ? 1:lineSize;
            result += ((markdownLine.getFontHeight() + mLineSpacingExtra * mult) * lineSize);
            // 处理段落
            List<NotesLine> lines = markdownLine.getNotesLines();
            for (int i = 0; i < lines.size(); i++) {
                String lineString = lines.get(i).toString();
                String nextString = i < lines.size() - 1 ? lines.get(i + 1).toString() : null;
                // 与前一个段落之间的段落间距
                if (i == 0 && lastNotesLineString != null
                        && !TextUtils.isEmpty(lastNotesLineString.trim())
                        && lastNotesLineString.endsWith("\n")
                        && !TextUtils.isEmpty(lineString.trim())) {
                    // A gap is added before a markdown line whose previous line ended with a
                    // newline, when both are non-blank; the multiplier drops it to zero when both
                    // lines are quotes. With a 52 px row the gap is 31.2 px.
                    result += (((markdownLine.getFontHeight() + mLineSpacingExtra * mult) * 0.6f)
                            * (isQuoteTag(markdownLine) && isQuoteTag(lastMarkdownLine) ? 0 : 1));// 引用没有空行
                }
                lastNotesLineString = i == lines.size() - 1 ? lineString : null;
                // Inside one markdown line, a non-blank row ending with a newline and followed by
                // a non-blank row adds another 0.6 row.
                if (nextString != null
                        && !TextUtils.isEmpty(lineString.trim()) && lineString.endsWith("\n")
                        && !TextUtils.isEmpty(nextString.trim())) {
                    result += ((markdownLine.getFontHeight() + mLineSpacingExtra * mult) * 0.6f);
                }
            }
            lastMarkdownLine = markdownLine;
        }
        // Both paddings are added here because the row sums above cover content only.
        result += getPaddingBottom();
        result += getPaddingTop();
        // Under AT_MOST the content height is kept up to the spec size; EXACTLY uses the spec
        // size.
        if (specMode == MeasureSpec.AT_MOST) {
            // Wrap_Content
            result = Math.min(result, specSize);
        } else if (specMode == MeasureSpec.EXACTLY) {
            // Match_parent,fill_parent
            result = specSize;
        }
        // The float height is truncated, not rounded, when returned.
        return (int) result;
    }

}
