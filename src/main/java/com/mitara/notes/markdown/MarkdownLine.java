/*
 * Classifies one line of note text by its markdown markers, strips those markers for display, and
 * wraps the stripped text into NotesLine rows. getMarkdownTag decides the type once, from the
 * width-span string. toString, getPaint, getNotesLines and getFontHeight all depend on that type,
 * and each caches its result on its first call. getPaint chooses text size and typeface from the
 * type and the configured title sizes. getNotesLines then hands that paint, a width reduced by the
 * list or quote margin, and the stripped text to NotesLineParser.
 */
package com.mitara.notes.markdown;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.widget.NotesLine;
import com.mitara.notes.widget.NotesLineParser;

import java.util.ArrayList;
import java.util.List;

public class MarkdownLine {
    /**
     * These flags are bit values that the caller combines; the constructor turns each combination
     * into the three title sizes.
     */
    public static final int FLAG_NO_TITLE = 0;
    public static final int FLAG_BIG_TITLE = 1;
    public static final int FLAG_MID_TITLE = 2;
    public static final int FLAG_SMALL_TITLE = 4;
    /**
     * Type computed lazily; null means the line has not been classified yet.
     */
    private MarkdownConstances.MarkdownTag mType = null;
    private float mLineMaxWidth = 0;
    /**
     * A value of -1 marks the font height as not yet measured.
     */
    private float mFontHeight = -1;
    /**
     * Display text without markers, built once by toString and null until then.
     */
    private String mLineStr;
    /**
     * Content string from the ComplexString; classification reads mLineStrWithFullMark instead.
     */
    private String mLineStrWithMark;
    private String mLineStrWithFullMark;
    /**
     * Filled once by getNotesLines and returned directly, so callers share this list and can
     * modify it.
     */
    private List<NotesLine> mNotesLines = new ArrayList<NotesLine>();
    private NotesLineParser mNotesLineParser;
    private TextPaint mPaint;
    private TextPaint mBoldPain;
    private float mTextSize = 0;
    private int mTextColor = 0;
    private ComplexString  mComplexString;
    /**
     * A value of 0 means the bullet head has not been measured yet.
     */
    private float ListHeadWidth = 0;
    private float mTitleBigSize = 0;
    private float mTitleMiddleSize = 0;
    private float mTitleSmallSize = 0;
    private float mListMarginLeft = 0;
    private float mQuoteContentMarginLeft = 0;


    public MarkdownLine(ComplexString s, float maxWidth, float textSize, int textColor,
                        float mdTitleBigSize, float mdTitleMiddleSize, float mdTitleSmallSize,
                        float listMarginLeft, float quoteContentMarginLeft,int mdTitleFlag) {
        mComplexString = s;
        mLineStrWithMark = s.getContentString();
        mLineStrWithFullMark = s.getWidthSpanString();
        mLineMaxWidth = maxWidth;
        mTextSize = textSize;
        mTextColor = textColor;
        // Zero or any single flag collapses every title level to the small size.
        if (mdTitleFlag == FLAG_NO_TITLE || mdTitleFlag == FLAG_BIG_TITLE
                || mdTitleFlag == FLAG_MID_TITLE  || mdTitleFlag == FLAG_SMALL_TITLE) {
            mTitleBigSize = mdTitleSmallSize;
            mTitleMiddleSize = mdTitleSmallSize;
            mTitleSmallSize = mdTitleSmallSize;
        } else if (mdTitleFlag == 7) { //BIG_TITLE | MID_TITLE | SMALL_TITLE:
            mTitleBigSize = mdTitleBigSize;
            mTitleMiddleSize = mdTitleMiddleSize;
            mTitleSmallSize = mdTitleSmallSize;
        } else if (mdTitleFlag == 3) {//BIG_TITLE | MID_TITLE = 3
            // When two levels are enabled as 3 or 5, big titles drop to the middle size and the
            // other two drop to small; for example, flag 3 with sizes 30/24/18 gives 24/18/18.
            mTitleBigSize = mdTitleMiddleSize;
            mTitleMiddleSize = mdTitleSmallSize;
            mTitleSmallSize = mdTitleSmallSize;
        } else if (mdTitleFlag == 5) { //BIG_TITLE | SMALL_TITLE = 5
            mTitleBigSize = mdTitleMiddleSize;
            mTitleMiddleSize = mdTitleSmallSize;
            mTitleSmallSize = mdTitleSmallSize;
        } else if (mdTitleFlag == 6) { // MID_TITLE | SMALL_TITLE = 6
            // Flag 6 keeps every size as passed, the same as flag 7.
            mTitleBigSize = mdTitleBigSize;
            mTitleMiddleSize = mdTitleMiddleSize;
            mTitleSmallSize = mdTitleSmallSize;
        }
        // Any flag outside 0 to 7 matches none of the branches above, so all three title sizes
        // stay at 0.
        mListMarginLeft = listMarginLeft;
        mQuoteContentMarginLeft = quoteContentMarginLeft;
    }

    /**
     * Measures the bullet plus a space with the type-dependent paint, so a title-styled line gets
     * a wider head. Because 0 also serves as the not-measured marker, a measurement of 0 is
     * retaken on every call.
     */
    public float getListHeadWidth() {
        if (ListHeadWidth == 0) {
            ListHeadWidth = getPaint().measureText("● ");
        }
        return ListHeadWidth;
    }

    public List<NotesLine> getNotesLines() {
        // The parser is built only once; its presence stops the rows from being added to
        // mNotesLines a second time.
        if (mNotesLineParser == null) {
            MarkdownConstances.MarkdownTag t = getMarkdownTag();
            // Lists and quotes wrap into a narrower width, the full width minus the matching left
            // margin.
            if (t == MarkdownConstances.MarkdownTag.list || t == MarkdownConstances.MarkdownTag.numberList){
                mNotesLineParser = new NotesLineParser(getPaint(), mLineMaxWidth - mListMarginLeft);
            } else if (t == MarkdownConstances.MarkdownTag.quote
                    || t == MarkdownConstances.MarkdownTag.quoteList
                    || t == MarkdownConstances.MarkdownTag.quoteListSpace) {
                mNotesLineParser = new NotesLineParser(getPaint(), mLineMaxWidth - mQuoteContentMarginLeft);
            } else {
                mNotesLineParser = new NotesLineParser(getPaint(), mLineMaxWidth);
            }
            // toString has already replaced list and quote-list prefixes with the bullet, and bold
            // lines keep their marks, so these types pass 0; all other types pass the tag's start
            // length.
            int leadTagLen = 0;
            if (t == MarkdownConstances.MarkdownTag.list
                    || t ==MarkdownConstances.MarkdownTag.quoteList
                    || t ==MarkdownConstances.MarkdownTag.quoteListSpace
                    || t ==MarkdownConstances.MarkdownTag.blod) {
                leadTagLen = 0;
            } else {
                leadTagLen = t.sLen;
            }
            // The bold specs from the ComplexString are passed along with the stripped display
            // text.
            mNotesLines.addAll(mNotesLineParser.parse(leadTagLen , toString(), 0, mComplexString.getBoldSpecs()));
        }
        return mNotesLines;
    }

    public float getMaxLineWidth() {
        return mLineMaxWidth;
    }

    /**
     * Height runs from top to descent of the type's paint, so title lines report taller rows; for
     * example, top -28 and descent 7 give 35.
     */
    public float getFontHeight() {
        if (mFontHeight == -1) {
            Paint.FontMetrics fm = getPaint().getFontMetrics();
            mFontHeight = fm.descent - fm.top;
        }
        return mFontHeight;
    }

    @Override
    public String toString() {
        // Built once from the content string; later calls to setmLineStrWithMark do not change the
        // cached result.
        if (mLineStr == null) {
            MarkdownConstances.MarkdownTag t = getMarkdownTag();
            String ori = getLineStrWithMark();
            if (t == MarkdownConstances.MarkdownTag.blod) {
                mLineStr = ori;
            } else if (t == MarkdownConstances.MarkdownTag.centerBold) {
                // centerBold drops exactly one character at each end, whatever its tag lengths
                // are.
                mLineStr = ori.subSequence(1, ori.length() - 1).toString();
            } else {
                // For example, with sLen 2 and eLen 1, a 10-character string keeps the characters
                // at indexes 2 through 8.
                mLineStr = ori.subSequence(t.sLen, ori.length() - t.eLen).toString();
            }
            // List-type lines show a bullet in place of their stripped marker.
            if (t == MarkdownConstances.MarkdownTag.list
                    || t ==MarkdownConstances.MarkdownTag.quoteList
                    || t ==MarkdownConstances.MarkdownTag.quoteListSpace) {
                mLineStr = "● " + mLineStr;
            }
        }
        return mLineStr;
    }

    public String getLineStrWithMark() {
        return mLineStrWithMark;
    }

    public String getLinsStrWithFullMark() {
        return mLineStrWithFullMark;
    }
    /**
     * Changes only the content string. The type still comes from the width-span string, and any
     * display string or row list already cached is not rebuilt.
     */
    public void setmLineStrWithMark(String str) {
        mLineStrWithMark = str;
    }

    /**
     * Tests run in a fixed order and the first match wins. Number lists are checked before
     * everything else. The center and head-center forms, which need both a start and an end tag,
     * are tried before the plain list, quote and title prefixes.
     */
    public MarkdownConstances.MarkdownTag getMarkdownTag() {
        if (mType == null) {
            String str = getLinsStrWithFullMark();
            if (NStringUtils.isStartNumberList(str)) {
                mType = MarkdownConstances.MarkdownTag.numberList;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.centerSmallTitleS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.centerSmallTitleE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.centerSmallTitle;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.centerMiddleTitleS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.centerMiddleTitleE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.centerMiddleTitle;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.centerBigTitleS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.centerBigTitleE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.centerBigTitle;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.centerSmallTitleSTrim.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.centerSmallTitleETrim.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.centerSmallTitleTrim;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.centerMiddleTitleSTrim.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.centerMiddleTitleETrim.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.centerMiddleTitleTrim;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.centerBigTitleSTrim.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.centerBigTitleETrim.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.centerBigTitleTrim;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.headCenterBigS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.headCenterBigE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.headCenterBig;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.headCenterMiddleS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.headCenterMiddleE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.headCenterMiddle;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.headCenterSmallS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.headCenterSmallE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.headCenterSmall;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.headCenterBigTrimS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.headCenterBigTrimE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.headCenterBigTrim;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.headCenterMiddleTrimS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.headCenterMiddleTrimE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.headCenterMiddleTrim;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.headCenterSmallTrimS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.headCenterSmallTrimE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.headCenterSmallTrim;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.centerS.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.centerE.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.center;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.listA.tagStrVal)
                    || str.startsWith(MarkdownConstances.MarkdownTag.listB.tagStrVal)
                    || str.startsWith(MarkdownConstances.MarkdownTag.listC.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.list;
            } else if (  str.length() > (MarkdownConstances.MarkdownTag.centerBoldStart.tagStrVal.length() + MarkdownConstances.MarkdownTag.centerBoldEnd.tagStrVal.length())
                    && str.startsWith(MarkdownConstances.MarkdownTag.centerBoldStart.tagStrVal)
                    && str.endsWith(MarkdownConstances.MarkdownTag.centerBoldEnd.tagStrVal)
                    && !str.substring(2,str.length() - 2).contains("**")) {
                mType = MarkdownConstances.MarkdownTag.centerBold;
            } else if (NStringUtils.isBoldLine(str)) {
                mType = MarkdownConstances.MarkdownTag.blod;
            } else if (isNormalQuote(str)){
                mType = MarkdownConstances.MarkdownTag.quote;
            } else if (isQuoteList(str)) {
                mType = MarkdownConstances.MarkdownTag.quoteList;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.quoteListAA.tagStrVal)||
                    str.startsWith(MarkdownConstances.MarkdownTag.quoteListBB.tagStrVal)
                    || str.startsWith(MarkdownConstances.MarkdownTag.quoteListCC.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.quoteListSpace;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.quote.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.quote;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.smallTitle.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.smallTitle;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.middleTitle.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.middleTitle;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.bigTitle.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.bigTitle;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.smallTitleTrim.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.smallTitleTrim;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.middleTitleTrim.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.middleTitleTrim;
            } else if (str.startsWith(MarkdownConstances.MarkdownTag.bigTitleTrim.tagStrVal)) {
                mType = MarkdownConstances.MarkdownTag.bigTitleTrim;
            } else {
                mType = MarkdownConstances.MarkdownTag.noMarkdown;
            }
        }
        return mType;
    }

    private boolean isQuoteList(final String str) {
        return str.startsWith(MarkdownConstances.MarkdownTag.quoteListA.tagStrVal)
                || str.startsWith(MarkdownConstances.MarkdownTag.quoteListB.tagStrVal)
                || str.startsWith(MarkdownConstances.MarkdownTag.quoteListC.tagStrVal);
    }

    /**
     * True only when the line starts with "> **" or ">**" and another "**" follows that prefix.
     * For example, "> **a** b" leaves "a** b", which contains it, while "> **a" leaves "a", which
     * does not.
     */
    private boolean isNormalQuote(final String str) {
        if (str.startsWith("> **")) {
            final String subStr = str.substring("> **".length(), str.length());
            return subStr.contains("**");
        } else if (str.startsWith(">**")) {
            final String subStr = str.substring(">**".length(), str.length());
            return subStr.contains("**");
        } else {
            return false;
        }
    }

    /**
     * Copies the type-specific paint, so it keeps the same size and color, and changes only the
     * typeface to bold.
     */
    public Paint getBoldPaint() {
        if (mBoldPain == null) {
            mBoldPain = new TextPaint(getPaint());
            Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            mBoldPain.setTypeface(font);
        }
        return mBoldPain;
    }

    /**
     * Builds one paint per line: color and antialiasing always, then size and typeface according
     * to the type.
     */
    public Paint getPaint() {
        if (mPaint == null) {
            mPaint = new TextPaint();
            mPaint.setColor(mTextColor);
            mPaint.setAntiAlias(true);
            MarkdownConstances.MarkdownTag t = getMarkdownTag();
            switch (t) {
                // Types not listed below, such as list, quote, numberList and centerBold, land
                // here with the body size and the paint's default typeface.
                case noMarkdown: //keep mTextSize
                default:
                    mPaint.setTextSize(mTextSize);
                    break;
                case bigTitle:
                case bigTitleTrim:
                case centerBigTitle:
                case centerBigTitleTrim:
                case headCenterBig:
                case headCenterBigTrim:{
                    // Title types use their level's size with a normal typeface.
                    mPaint.setTextSize(mTitleBigSize);
                    Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    mPaint.setTypeface(font);
                    break;
                }
                case middleTitle:
                case middleTitleTrim:
                case centerMiddleTitle:
                case centerMiddleTitleTrim:
                case headCenterMiddleTrim:
                case headCenterMiddle:{
                    mPaint.setTextSize(mTitleMiddleSize);
                    Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    mPaint.setTypeface(font);
                    break;
                }
                case smallTitle:
                case smallTitleTrim:
                case centerSmallTitle:
                case centerSmallTitleTrim:
                case headCenterSmall:
                case headCenterSmallTrim: {
                    mPaint.setTextSize(mTitleSmallSize);
                    Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    mPaint.setTypeface(font);
                    break;
                }
                // Bold lines keep the body size and switch the whole paint to bold.
                case blod: {
                    mPaint.setTextSize(mTextSize);
                    Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                    mPaint.setTypeface(font);
                    break;
                }
                case center: {
                    mPaint.setTextSize(mTextSize);
                    Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                    mPaint.setTypeface(font);
                    break;
                }
            }
        }
        return mPaint;
    }
}
