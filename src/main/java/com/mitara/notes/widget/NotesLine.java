/*
 * Holds one laid-out line of note text as code points, with per-character widths and the bold and
 * link ranges that fall on it. The String and char forms are built lazily from
 * mLineCodePointContent and cached, so that array must be set before any text method runs and must
 * not be swapped afterwards. Link ranges can be converted to code-point offsets. Clickable regions
 * are stored as rectangles paired with spannable segments, so a touch point can be turned into a
 * ClickableSpan.
 */
package com.mitara.notes.widget;

import android.graphics.RectF;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;

import com.mitara.notes.markdown.BoldSpec;
import com.mitara.notes.utils.NotesLinkify;

import java.util.ArrayList;

public class NotesLine {
    public static class LinkSpecCodePoint{
        public int startCodePoint;
        public int endCodePoint;
    }
    /**
     * Width of each character, summed by getLineWidth.
     */
    public float[] charWidths;
    private boolean mIsLongLine=false;
    /**
     * Marker for a width total that has not been computed yet.
     */
    private static final float UNKNOW = 0f;
    private ArrayList<NotesLinkify.LinkSpec> mLinkSpecs = new ArrayList<NotesLinkify.LinkSpec>();
    private ArrayList<LinkSpecCodePoint> mLinkSpecsCodePoint = new ArrayList<LinkSpecCodePoint>();
    /**
     * Index-aligned with mSpannables: rectangle i is the hit area of segment i.
     */
    private RectF[] mClickSpanRectFs = null;
    private Spannable[] mSpannables = null;

    private ArrayList<BoldSpec> mBoldSpecs = new ArrayList<BoldSpec>();
    private float allCharwidth = 0f;
    public int[] mLineCodePointContent = null;
    private String mLineStringContent = null;
    private char[] mLineCharsContent = null;

    /**
     * Sums charWidths once and caches the total. Because 0 doubles as the not-computed marker, a
     * line whose widths add up to 0 is summed again on each call. Null or empty widths give 0.
     */
    public float getLineWidth() {
        if (charWidths == null || charWidths.length == 0) {
            return 0;
        }
        if (allCharwidth == UNKNOW) {
            for (float w : charWidths) {
                allCharwidth += w;
            }
        }
        return allCharwidth;
    }

    public boolean isLongLine() {
        return mIsLongLine;
    }

    /**
     * Normal Line means No bold, but might have underLine,Link text.
     * @return true if normal line
     */
    public boolean isNormalLine(){
        return mBoldSpecs.isEmpty();
    }

    /**
     * bold char could be wrap lines and start with The space char, like this:
     * Bold Text, wrap position. Bold Text...... </br>
     * This space char should not be shown in the UI, adjust the start x
     * @return true if the first char is space char and it's a long line
     */
    public boolean isNeedAdjustStartX() {
        return isLongLine() && toString().startsWith(" ");
    }

    public void setLongLine(boolean isLongLine){
        mIsLongLine=isLongLine;
    }

    public void addAllBoldSpec( ArrayList<BoldSpec> boldSpec){
        mBoldSpecs.addAll(boldSpec);
    }

    public void addBoldSpec(BoldSpec boldSpec){
        mBoldSpecs.add(boldSpec);
    }

    public ArrayList<BoldSpec> getBoldSpecs(){
        return mBoldSpecs;
    }

    public void addLinkSpecs(NotesLinkify.LinkSpec lsSpec){
        mLinkSpecs.add(lsSpec);
    }

    public ArrayList<NotesLinkify.LinkSpec> getLinkSpecs(){
        return mLinkSpecs;
    }

    /**
     * Rebuilds the result on each call from mLinkSpecs, reusing one list object, so a list
     * obtained from an earlier call is overwritten.
     */
    public ArrayList<LinkSpecCodePoint> getLinkSpecCodePoints(){
        mLinkSpecsCodePoint.clear();
        for (NotesLinkify.LinkSpec lsSpec : mLinkSpecs) {
            int startCharPos = lsSpec.start;
            int endCharPos = lsSpec.end;
            LinkSpecCodePoint lsCodePoint = new LinkSpecCodePoint();
            // The start is the number of code points before the link's char offset. For a line
            // that begins with one surrogate-pair character followed by "ab", a link at char 2
            // starts at code point 1.
            lsCodePoint.startCodePoint = toString().codePointCount(0, startCharPos);
            // The end adds the link's length in chars, not in code points, to that start.
            lsCodePoint.endCodePoint = lsCodePoint.startCodePoint + (endCharPos - startCharPos);
            mLinkSpecsCodePoint.add(lsCodePoint);
        }
        return mLinkSpecsCodePoint;
    }

    public boolean hasLinkSpec() {
        return !mLinkSpecs.isEmpty();
    }

    @Override
    public String toString() {
        // Decodes the code points into a String once; later calls return the cached value. It
        // throws NullPointerException if no code points were set.
        if (mLineStringContent == null) {
            mLineStringContent = new String(mLineCodePointContent, 0, mLineCodePointContent.length);
        }
        return mLineStringContent;
    }

    public boolean isEndWithReture() {
        // True only when the last char of the line is a newline.
        return toString().endsWith("\n");
    }

    public boolean isEmptyLine() {
        // A line of only whitespace counts as empty.
        return TextUtils.isEmpty(this.toString().trim());
    }

    public char[] getLineChars() {
        // Built once from the cached string and reused on later calls.
        if (mLineCharsContent == null) {
            mLineCharsContent = toString().toCharArray();
        }
        return mLineCharsContent;
    }

    public int[] getLineCodePoints() {
        return mLineCodePointContent;
    }

    public int getLineCharCount() {
        return toString().length();
    }

    public void setClickSpanRectFs(RectF[] rectFs, Spannable[] spannables){
        mSpannables = spannables;
        mClickSpanRectFs = rectFs;
    }

    /**
     * Returns the index of the first rectangle containing the point. It returns -1 when none does
     * or none were set. The index is the argument getClickableSpan expects.
     */
    public int getClickedSpanId(float x, float y) {
        if (mClickSpanRectFs != null) {
            for (int i=0; i < mClickSpanRectFs.length; i++) {
                RectF rf = mClickSpanRectFs[i];
                if (rf.contains(x, y)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Linkifies a fresh copy of segment id with every pattern kind and returns the first
     * ClickableSpan found at offset 0. It returns null when no segments were set. The id must be a
     * valid index, and the segment must yield a span at its start, or cs[0] throws.
     */
    public ClickableSpan getClickableSpan(int id) {
        ClickableSpan clickableSpan = null;
        if (mSpannables != null && mSpannables.length >= 1) {
            Spannable.Factory sf = Spannable.Factory.getInstance();
            Spannable mSpan = sf.newSpannable(mSpannables[id]);
            Linkify.addLinks(mSpan, Linkify.ALL);
            ClickableSpan [] cs = mSpan.getSpans(0, 0, ClickableSpan.class);
            clickableSpan = cs[0];
        }
        return clickableSpan;
    }
}
