/*
 * Holds one piece of note content, either text or an attachment such as an image, with its layout
 * metrics, the inclusive range it covers in the original content, and image metadata. The
 * character count is recomputed whenever the source changes, so callers read it through
 * getTextCount and never set it. An image entry can render itself as an image tag string, with the
 * description either as stored or re-encoded.
 */
package com.mitara.notes.widget.notespic;

import android.text.TextUtils;

import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.utils.NotesUtil;

public final class AttInfo {
    private NotesPicDragHelper.Type mType;
    private String mSrc;//标签链接或者文本的内容
    private int mPaddingTop;   //当前AttInfo图片或标签的paddingTop
    private int mLineSpacing;
    private int mHeight;//图片或标签的高度
    /**
     * Zero unless the type is TEXT and mSrc is non-empty; kept in step with mSrc by
     * updateTextCount.
     */
    private int mTextCount;//文字个数

    /**
     * Start and end bound an inclusive range, read by containOrigPos and compared by
     * isSameOrigPos.
     */
    private int mOrigPosStart;
    private int mOrigPosEnd;
    private boolean mShouldAddEnterChar;
    private String mImageDescribe;
    private int mImageWidth;
    private int mImageHeight;
    private String mMimeType;

    protected AttInfo(NotesPicDragHelper.Type type, String src, int paddingTop ,int lineSpacing) {
        this.mType = type;
        this.mSrc = src;
        this.mPaddingTop = paddingTop;
        this.mLineSpacing = lineSpacing;
        // Starting at an empty string keeps the describe field of the built tags empty, rather
        // than the text null, until a description is set.
        mImageDescribe = "";
        updateTextCount();
    }

    protected int getPaddingTop() {
        return mPaddingTop;
    }

    protected int getHeight() {
        return mHeight;
    }

    protected int getLineSpacing() {
        return mLineSpacing;
    }

    protected String getSrc() {
        return mSrc;
    }

    protected NotesPicDragHelper.Type getType() {
        return mType;
    }

    protected int getOrigPosStart() {
        return this.mOrigPosStart;
    }

    protected int getOrigPosEnd() {
        return this.mOrigPosEnd;
    }

    protected String getImageDescribe() {
        return this.mImageDescribe;
    }

    protected int getImageWidth() {
        return this.mImageWidth;
    }

    protected int getImageHeight() {
        return this.mImageHeight;
    }

    protected String getImageMimeType() {
        return this.mMimeType;
    }

    protected void setPaddingTop(int paddingTop) {
        this.mPaddingTop = paddingTop;
    }

    protected void setHeight(int height) {
        this.mHeight = height;
    }

    protected void setImageWidth(int imageWidth) {
        this.mImageWidth= imageWidth;
    }

    protected void setImageHeight(int imageHeight) {
        this.mImageHeight= imageHeight;
    }
    protected void setLineSpacing(int lineSpacing) {
        this.mLineSpacing = lineSpacing;
    }

    protected void setSrc(String src) {
        this.mSrc = src;
        updateTextCount();
    }

    protected int getTextCount() {
        return mTextCount;
    }

    protected void setOrigPosStart(int start) {
        this.mOrigPosStart = start;
    }

    protected void setOrigPosEnd(int end) {
        this.mOrigPosEnd = end;
    }

    protected void setShouldAddEnterChar(boolean shouldAdd) {
        mShouldAddEnterChar = shouldAdd;
    }

    protected void setImageDescribe (String describe) {
        // The description is stored after NStringUtils.DecodeHtml; buildImageTagEncode runs it
        // back through EncodeHtml, while buildImageContent uses it as stored.
        mImageDescribe = NStringUtils.DecodeHtml(describe);
    }

    protected void setImageMimeType (String mime) {
        mMimeType = mime;
    }

    protected boolean canDrag(){
        return mType == NotesPicDragHelper.Type.IMAGE;
    }

    protected boolean shouldAddEnterChar() {
        return mShouldAddEnterChar;
    }

    protected boolean containOrigPos(int curPos) {
        // Both ends are inclusive: with start 5 and end 9, positions 5 and 9 return true and 10
        // returns false.
        if (curPos < mOrigPosStart || curPos > mOrigPosEnd) {
            return false;
        }

        return true;
    }

    protected boolean isSameOrigPos(AttInfo attInfo) {
        if (attInfo.getOrigPosStart() == this.mOrigPosStart && attInfo.getOrigPosEnd() == this.mOrigPosEnd) {
            return true;
        }

        return false;
    }

    protected String buildImageContent() {
        // With width 300, height 200, description cat and src a.jpg this yields <image w=300 h=200
        // describe=cat name=a.jpg>.
        return String.format("<image w=%s h=%s describe=%s name=%s>", "" + mImageWidth, "" + mImageHeight, mImageDescribe, mSrc);
    }

    protected String buildImageTagEncode () {
        return String.format("<image w=%s h=%s describe=%s name=%s>", "" + mImageWidth, "" + mImageHeight, NStringUtils.EncodeHtml(mImageDescribe), mSrc);
    }

    public String toString() {
        return "type: " + this.getType() + "  src=" + this.getSrc() + "  hashCode=" + this.hashCode();
    }

    private void updateTextCount(){
        // Counted with NotesUtil.getStringLength rather than String.length; image entries and
        // empty sources count as zero.
        if(!TextUtils.isEmpty(mSrc) && mType == NotesPicDragHelper.Type.TEXT){
            mTextCount = NotesUtil.getStringLength(mSrc);
        }else{
            mTextCount = 0;
        }
    }
}
