/*
 * Splits note content into text and image blocks, sizes each block in pixels, and converts between
 * that block list and a finer drag list where each wrapped text line is its own entry.
 * parseContent finds image tags with a regex and emits TEXT and IMAGE AttInfo items.
 * getDragListFromContent breaks TEXT items into TEXT_LINE items, and getContentFromDragList joins
 * runs of TEXT_LINE back into TEXT items and recomputes their heights. Text height is a
 * DynamicLayout line count times the paper line height; image height scales the image to a target
 * width, capped at a target height. calImageHeight and calImageDragHeight pad image rows so they
 * fit that line grid.
 */
package com.mitara.notes.widget.notespic;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitara.notes.R;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ViewUtily;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotesPicDragHelper {

    private static final String TAG = "NotesPic";

    /**
     * Set once in the constructor from the screen orientation; calImageHeight uses it to choose
     * the image view's measured width or height as the display width.
     */
    private boolean mIsPotraitMode = true;
    /**
     * mTextHeight spans the font's top to bottom and mTextRealHeight its ascent to descent;
     * mLineHeight is the intrinsic height of the paper background image, so text and image rows
     * are sized in multiples of it.
     */
    private final int mTextHeight, mTextRealHeight, mPaddingTop, mLineHeight;
    private final int mImageTargetWidth, mImageTargetHeight;
    /**
     * Offset from a line's top to its text: the content padding plus the font's extra room beyond
     * ascent and descent.
     */
    private final int mImagePaddingLineTop;
    /**
     * Gap left between lines, given to each TEXT item.
     */
    private final int mLineSpacing;
    private TextView mTextView;
    private ImageView mImageView;
    /**
     * Minimum number of paper lines an image row takes; calImageDragHeight checks the same bound
     * before splitting padding.
     */
    private static final int IMAGE_MIN_LINE = 2;
    /**
     * Number of paper lines an image row is squeezed to while it is being dragged.
     */
    private static final int IMAGE_DRAG_LINE = 2;
    /**
     * Layout width used for text when the text view has not been measured yet.
     */
    private int mScreenWidth;

    /**
     * Reads font metrics, dimensions and orientation once, so the sizes don't follow later changes
     * to the text paint or the orientation.
     */
    public NotesPicDragHelper(Context context, TextView textView, ImageView imageView) {
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mTextView = textView;
        mImageView = imageView;
        Paint.FontMetricsInt fontMetrics = mTextView.getPaint().getFontMetricsInt();
        mTextHeight = Math.abs(fontMetrics.top - fontMetrics.bottom);
        mTextRealHeight = Math.abs(fontMetrics.ascent - fontMetrics.descent);
        mPaddingTop = context.getResources().getDimensionPixelSize(R.dimen.detail_notes_padding_top);
        mLineHeight = NotesUtil.getImageHeight(context, R.drawable.note_paper_middle);
        // Example: a 60 px paper line with 40 px from ascent to descent leaves 20 px of spacing.
        mLineSpacing = mLineHeight - mTextRealHeight;
        mImageTargetWidth = context.getResources().getDimensionPixelSize(R.dimen.detail_notes_pic_target_width);
        mImageTargetHeight = context.getResources().getDimensionPixelSize(R.dimen.detail_notes_pic_target_height);

        // Example: 10 px padding, 50 px top-to-bottom and 40 px ascent-to-descent give an offset
        // of 20.
        mImagePaddingLineTop = mPaddingTop + (mTextHeight - mTextRealHeight);

        NotesDebug.log("mTextHeight=" + mTextHeight + "  mTextRealHeight="
                + mTextRealHeight + " mPaddingTop="
                + mPaddingTop + " mLineHeight=" + mLineHeight
                + " mLineSpacing=" + mLineSpacing);

        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            mIsPotraitMode = false;
        }
    }

    public int getLineHight() {
        return mLineHeight;
    }

    public int getImagePaddingLineTop() {
        return mImagePaddingLineTop;
    }

    // Height of a text block: its laid-out line count times the line height.
    private void setTextInfoHeight(AttInfo info) {
        int height = 0;
        Type type = info.getType();

        // Only TEXT items are changed; empty text keeps height 0.
        if (type == Type.TEXT) {
            if (!TextUtils.isEmpty(info.getSrc())) {
                int width = mTextView.getMeasuredWidth() ;
                // Before the first measure pass the view width is 0, so the screen width is used
                // instead.
                if (width <= 0) {
                    width = mScreenWidth;
                }
                // The layout uses the view's paint, padding-reduced width and line spacing
                // settings, so its wrapping matches what the text view shows.
                DynamicLayout layout = new DynamicLayout(info.getSrc(), mTextView.getPaint(),
                        width - mTextView.getPaddingLeft() - mTextView.getPaddingRight(),
                        Layout.Alignment.ALIGN_NORMAL, mTextView.getLineSpacingMultiplier(),
                        mTextView.getLineSpacingExtra(),
                        mTextView.getIncludeFontPadding());
                // Each wrapped line counts as one paper line, e.g. 3 lines at 60 px give 180.
                height = layout.getLineCount() * getLineHight();
            }
            info.setHeight(height);
        }
    }

    /**
      * Records the image size and scales it to the target width,
      * capped at the target height.
      */
    public void setImageInfoHeight(AttInfo info, int w, int h) {
        Type type = info.getType();
        if (type ==Type.IMAGE) {
            info.setImageWidth(w);
            info.setImageHeight(h);
            int vwidth = mImageView.getMeasuredWidth();
            if (vwidth <= 0) {
                vwidth = mImageTargetWidth;
            }
            int vMaxHeight = mImageTargetHeight;
            // Example: an 800x600 image shown 400 px wide scales by 0.5 to 300 px tall, then is
            // cut to the target height if that is smaller.
            float widthScale = (vwidth) / (float)info.getImageWidth();
            int vheight = (int)(info.getImageHeight() * widthScale);
            // A zero or negative scaled height falls back to the raw image height.
            if (vheight <= 0) {
                vheight = info.getImageHeight();
            } else if (vMaxHeight > 0 && vheight > vMaxHeight) {
                vheight = vMaxHeight;
            }
            info.setHeight(vheight);
        }
    }

    /**
     * Returns the blocks in content order, with an empty TEXT item inserted before any image that
     * has no text right before it. Empty content gives a single empty TEXT item whose height is
     * not computed.
     */
    public List<AttInfo> parseContent(String content){
        List<AttInfo> infos = new ArrayList<AttInfo>();
        long start = System.currentTimeMillis();
        if (TextUtils.isEmpty(content)) {
            AttInfo info = new AttInfo(Type.TEXT, "", mPaddingTop, mLineSpacing);
            infos.add(info);
            NotesDebug.log("set Content  used time :" + (System.currentTimeMillis() - start));
            return infos;
        }
        String imgPtr = "";
        // Each part is matched lazily, so a match ends at the first '>' after the name key.
        imgPtr += "<image w=.*? h=.*? describe=.*? name=.*?>";
        Pattern imagePattern = Pattern.compile(imgPtr);
        Matcher imageMatcher = imagePattern.matcher(content);
        int index = 0;
        while (imageMatcher.find()) {
            int start1 = imageMatcher.start();
            int end = imageMatcher.end();
            String att = content.substring(start1, end);
            // Values are cut by position: each runs from just after its key to one character
            // before the next key, which drops the separating space, and the name runs to just
            // before the closing '>'. Example: <image w=10 h=20 describe=cat name=a.jpg> gives
            // "10", "20", "cat" and "a.jpg".
            int widthStart = att.indexOf("w=") + "w=".length();
            int heightStart = att.indexOf("h=") + "h=".length();
            int describeStart = att.indexOf("describe=") + "describe=".length();
            int nameStart = att.indexOf("name=") + "name=".length();
            int widthEnd = heightStart - "h=".length() - 1;
            int heightEnd = describeStart - "describe=".length() - 1;
            int describeEnd = nameStart - "name=".length() - 1;
            int nameEnd = att.length() - 1;
            String describe = "";
            String resFile = "";
            int height = 0, width = 0;
            // An empty width stays 0; a non-numeric width makes Integer.parseInt throw
            // NumberFormatException.
            if (widthEnd > widthStart) {
                width = Integer.parseInt(att.substring(widthStart, widthEnd));
            }
            if (heightEnd > heightStart) {
                // A non-numeric height leaves the height at its default, as in CloudNote.
                height = NotesUtil.parseInt(att.substring(heightStart, heightEnd));
            }
            if (describeEnd > describeStart) {
                describe = att.substring(describeStart, describeEnd);
            }
            if (nameEnd > nameStart) {
                resFile = att.substring(nameStart, nameEnd);
            }

            // Text between the previous tag's end and this tag becomes a TEXT item.
            if (index < start1) {
                AttInfo info = new AttInfo(Type.TEXT,
                        content.substring(index, start1), mPaddingTop, mLineSpacing);
                //set text height.
                setTextInfoHeight(info);
                infos.add(info);
            }
            AttInfo imageInfo = createNewImageInfo(resFile, width, height);
            // An image with no TEXT item right before it gets an empty TEXT item first; otherwise
            // it sits directly under text and its top padding is set to 0.
            if (infos.isEmpty() ||
                    infos.get(infos.size() - 1).getType() != Type.TEXT) {
                AttInfo textInfo = createNewTextInfo("");
                infos.add(textInfo);
            } else {
                imageInfo.setPaddingTop(0);
            }
            imageInfo.setImageDescribe(describe);
            infos.add(imageInfo);
            // Moves past the tag so the next text slice starts after it.
            index = end;
        }
        // Text after the last tag, or all of the content when there are no tags, becomes the final
        // TEXT item.
        if (index < content.length()) {
            AttInfo info = new AttInfo(Type.TEXT,
                    content.substring(index, content.length()), mPaddingTop, mLineSpacing);
            setTextInfoHeight(info);
            infos.add(info);
        }
        long end = System.currentTimeMillis();
        NotesDebug.log("set Content  used time :" + (end - start));
        return infos;
    }

    public AttInfo createNewTextInfo(String content) {
        AttInfo info = new AttInfo(Type.TEXT, content, mPaddingTop, mLineSpacing);
        setTextInfoHeight(info);
        return info;
    }

    public AttInfo createNewImageInfo(String fileName, int width, int height) {
        AttInfo info = new AttInfo(Type.IMAGE, fileName, 0, 0);
        setImageInfoHeight(info, width, height);
        return info;
    }

    /**
     * Builds the list used while dragging: images pass through with the line-top padding, and each
     * TEXT item becomes one TEXT_LINE per wrapped line. Each entry records the index of its source
     * item, which getContentFromDragList reads when it joins lines.
     */
    public List<AttInfo> getDragListFromContent(List<AttInfo> infos) {
        List<AttInfo> convertInfos = new ArrayList<AttInfo>();
        AttInfo currentInfo;
        for (int i = 0; i <infos.size(); i++) {
            currentInfo  = infos.get(i);
            if (currentInfo.getType() == NotesPicDragHelper.Type.IMAGE) {
                currentInfo.setPaddingTop(getImagePaddingLineTop());
                currentInfo.setOrigPosStart(i);
                currentInfo.setOrigPosEnd(i);
                convertInfos.add(currentInfo);
            } else if (currentInfo.getType() == NotesPicDragHelper.Type.TEXT) {
                int width = mTextView.getMeasuredWidth() ;
                if (width <= 0) {
                    width = mScreenWidth;
                }
                // Same layout settings as setTextInfoHeight, so the line breaks match the shown
                // text.
                DynamicLayout layout = new DynamicLayout(currentInfo.getSrc(), mTextView.getPaint(),
                        width - mTextView.getPaddingLeft() - mTextView.getPaddingRight(),
                        Layout.Alignment.ALIGN_NORMAL, mTextView.getLineSpacingMultiplier(),
                        mTextView.getLineSpacingExtra(),
                        mTextView.getIncludeFontPadding());
                for (int j = 0; j < layout.getLineCount(); j++) {
                    int lineStart = layout.getLineStart(j);
                    int lineEnd = layout.getLineEnd(j);
                    String lineS = currentInfo.getSrc().substring(lineStart, lineEnd);

                    AttInfo info1 = new AttInfo(
                            NotesPicDragHelper.Type.TEXT_LINE, lineS, mPaddingTop, 0);
                    // A trailing newline is dropped from the line and kept as a flag, so joining
                    // can put it back. Example: "ab\ncd" gives "ab" with the flag, then "cd".
                    if (lineS.length() > 0 && '\n' == lineS.charAt(lineS.length() - 1)) {
                        info1.setShouldAddEnterChar(true);
                        info1.setSrc(lineS.substring(0, lineS.length() - 1));
                    }
                    info1.setOrigPosStart(i);
                    info1.setOrigPosEnd(i);

                    convertInfos.add(info1);
                }
            }
        }
        return convertInfos;
    }

    /**
     * Reverses getDragListFromContent after a drag: runs of TEXT_LINE become one TEXT item, images
     * are kept, and rebuilt text is resized. The first item is read before the loop, so the list
     * needs at least one entry.
     */
    public List<AttInfo> getContentFromDragList(List<AttInfo> infos) {
        List<AttInfo> convertInfos = new ArrayList<AttInfo>();
        AttInfo currentInfo, lastInfo = null;
        AttInfo nextInfo = null;
        StringBuilder infoSrcSB = null;
        int imagePaddingLineTop = getImagePaddingLineTop();
        int size = infos.size();
        // currentInfo and nextInfo slide one step per pass; nextInfo is reset to null so it stays
        // null on the last pass.
        currentInfo = infos.get(0);
        for (int i = 0; i < size; i++) {
            if (i < size - 1) {
                nextInfo = infos.get(i + 1);
            }
            if (currentInfo.getType() == NotesPicDragHelper.Type.IMAGE) {
                // An image right after text gets no top padding; one at the start or after another
                // image gets the line-top padding.
                if (convertInfos.isEmpty() ||
                        convertInfos.get(convertInfos.size() - 1).getType() != Type.TEXT) {
                    currentInfo.setPaddingTop(imagePaddingLineTop);
                } else {
                    currentInfo.setPaddingTop(0);
                }
                currentInfo.setOrigPosStart(i);
                currentInfo.setOrigPosEnd(i);
                convertInfos.add(currentInfo);
            } else if (currentInfo.getType() == NotesPicDragHelper.Type.TEXT_LINE) {
                // The first line of a run starts a new TEXT item; a StringBuilder is opened only
                // when more lines follow, otherwise the item is sized right away.
                if (lastInfo == null || lastInfo.getType() != Type.TEXT_LINE) {
                    AttInfo info = new AttInfo(
                            NotesPicDragHelper.Type.TEXT, currentInfo.getSrc(), mPaddingTop, mLineSpacing);
                    info.setShouldAddEnterChar(currentInfo.shouldAddEnterChar());
                    info.setOrigPosStart(i);
                    info.setOrigPosEnd(i);
                    if (nextInfo != null && nextInfo.getType() == Type.TEXT_LINE) {
                        infoSrcSB = new StringBuilder();
                        infoSrcSB.append(info.getSrc());
                    } else {
                        setTextInfoHeight(info);
                    }
                    convertInfos.add(info);
                } else {
                    AttInfo info = convertInfos.get(convertInfos.size() - 1);
                    // When the previous line had no newline flag and isSameOrigPos holds, the text
                    // is appended directly; otherwise a newline goes between. Example: "ab" then
                    // "cd" gives "abcd", but "ab" flagged with a newline then "cd" gives "ab\ncd".
                    if (!info.shouldAddEnterChar() && lastInfo.isSameOrigPos(currentInfo)) {
                        infoSrcSB.append(currentInfo.getSrc());
                    } else {
                        infoSrcSB.append("\n").append(currentInfo.getSrc());
                    }
                    // The item takes the newline flag of its latest line and widens its origin
                    // range to this index.
                    info.setShouldAddEnterChar(currentInfo.shouldAddEnterChar());
                    info.setOrigPosEnd(i);
                    // The joined text is written back and sized only once the run ends.
                    if (nextInfo == null || nextInfo.getType() != Type.TEXT_LINE) {
                        info.setSrc(infoSrcSB.toString());
                        setTextInfoHeight(info);
                    }
                }
            }
            lastInfo = currentInfo;
            currentInfo = nextInfo;
            nextInfo = null;
        }
        return convertInfos;
    }

    public int getImageWidth() {
        return mImageView.getMeasuredWidth();
    }

    /**
     * Sizes an image row inside a list item view and snaps the row's total height to whole paper
     * lines. It sets the image and blur view heights and the row padding, and returns the image
     * height. A null info is taken from the view's tag; with neither, it returns 0.
     */
    public int calImageHeight(View convertView, AttInfo info) {
        if (convertView == null) {
            return 0;
        }
        if (info == null) {
            info = (AttInfo) convertView.getTag();
            if (info == null) {
                return 0;
            }
        }

        View imageViewBg = convertView.findViewById(R.id.detail_note_image_content);
        View imageView = convertView.findViewById(R.id.detail_note_image);
        View imageViewBlur = convertView.findViewById(R.id.detail_note_image_blur);
        View imageDescribe = convertView.findViewById(R.id.detail_note_image_describe);
        int vwidth = 0;
        // In landscape the image view's measured height is used as the display width.
        if (mIsPotraitMode) {
            vwidth = mImageView.getMeasuredWidth();
        } else {
            vwidth = mImageView.getMeasuredHeight();
        }
        if (vwidth <= 0) {
            vwidth = mImageTargetWidth;
        }
        int vMaxHeight = mImageTargetHeight;
        float widthScale = (vwidth) / (float)info.getImageWidth();
        int vheight = (int)(info.getImageHeight() * widthScale);
        if (vheight <= 0) {
            vheight = info.getImageHeight();
        } else if (vMaxHeight > 0 && vheight > vMaxHeight) {
            vheight = vMaxHeight;
        }
        info.setHeight(vheight);
        // Parts of the row other than the image: background and image paddings, the description
        // height and the line-top offset.
        int otherViewHeight = 0;
        otherViewHeight += imageViewBg.getPaddingTop() + imageViewBg.getPaddingBottom();
        otherViewHeight += imageView.getPaddingTop() + imageView.getPaddingBottom();
        otherViewHeight += imageDescribe.getHeight();
        otherViewHeight += getImagePaddingLineTop();
        vheight += otherViewHeight;
        int calHeight;
        // A row shorter than IMAGE_MIN_LINE lines is stretched by growing the image until the row
        // is exactly that tall, with no bottom padding. Example: a 60 px line, 40 px of other
        // parts and a 50 px image make 90 < 120, so the image becomes 80.
        if (vheight < mLineHeight * IMAGE_MIN_LINE) {
            vheight = mLineHeight * IMAGE_MIN_LINE;
            imageView.getLayoutParams().height = vheight - otherViewHeight;
            imageViewBlur.getLayoutParams().height = vheight - otherViewHeight;
            info.setHeight(vheight - otherViewHeight);
            convertView.setPadding(convertView.getPaddingLeft(),
                info.getPaddingTop(), convertView.getPaddingRight(), 0);
            calHeight = vheight - otherViewHeight;
        } else {
            int paddingValue = 0;
            // Otherwise the gap to the next line boundary is split between top and bottom padding.
            // Example: a 60 px line and a 250 px row leave 50; with a 20 px line-top offset the
            // top gets (20+50)/2-20 = 15 and the bottom 35. A gap of 20 or less goes entirely to
            // the bottom.
            if (vheight % mLineHeight != 0) {
                paddingValue = mLineHeight - (vheight % mLineHeight);
            }
            int paddingTop, paddingBottom;
            if (paddingValue <= getImagePaddingLineTop()) {
                paddingTop = 0;
                paddingBottom = paddingValue;
            } else {
                paddingTop = (getImagePaddingLineTop() + paddingValue) / 2 - getImagePaddingLineTop();
                paddingBottom = paddingValue - paddingTop;
            }
            // The item's own top padding is added after the split.
            paddingTop += info.getPaddingTop();
            imageView.getLayoutParams().height = info.getHeight();
            imageViewBlur.getLayoutParams().height = info.getHeight();
            convertView.setPadding(convertView.getPaddingLeft(),
                    paddingTop, convertView.getPaddingRight(), paddingBottom);
            calHeight = info.getHeight();
        }
        return calHeight;
    }

    /**
     * Returns the image height for a row being dragged, which is squeezed to IMAGE_DRAG_LINE paper
     * lines; the top padding is worked out as in calImageHeight. With isPadding set, the heights
     * and the row padding are also applied to the view. A null view, or no info and no tag, gives
     * 0.
     */
    public int calImageDragHeight(View convertView, AttInfo info, boolean isPadding) {
        if (convertView == null) {
            return 0;
        }
        if (info == null) {
            info = (AttInfo) convertView.getTag();
            if (info == null) {
                return 0;
            }
        }

        View imageViewBg = convertView.findViewById(R.id.detail_note_image_content);
        View imageView = convertView.findViewById(R.id.detail_note_image);
        View imageViewBlur = convertView.findViewById(R.id.detail_note_image_blur);
        View imageDes = (View) ViewUtily.findViewById(convertView, R.id.detail_note_image_describe);
        int height = info.getHeight();
        // A zero stored height is computed from the image size the same way setImageInfoHeight
        // does it.
        if (height == 0) {
            int vwidth = mImageView.getMeasuredWidth();
            if (vwidth <= 0) {
                vwidth = mImageTargetWidth;
            }
            int vMaxHeight = mImageTargetHeight;
            float widthScale = (vwidth) / (float)info.getImageWidth();
            int vheight = (int)(info.getImageHeight() * widthScale);
            if (vheight <= 0) {
                vheight = info.getImageHeight();
            } else if (vMaxHeight > 0 && vheight > vMaxHeight) {
                vheight = vMaxHeight;
            }
            height = vheight;
            info.setHeight(vheight);
        }
        int otherViewHeight = 0;
        otherViewHeight += imageViewBg.getPaddingTop() + imageViewBg.getPaddingBottom();
        otherViewHeight += imageView.getPaddingTop() + imageView.getPaddingBottom();
        // The description counts only while it is shown.
        if (imageDes.isShown()) {
            otherViewHeight += imageDes.getHeight();
        }
        otherViewHeight += getImagePaddingLineTop();
        height += otherViewHeight;

        int paddingTop;
        // Rows under IMAGE_MIN_LINE lines keep just the item's own top padding.
        if (height < mLineHeight * IMAGE_MIN_LINE) {
            paddingTop = info.getPaddingTop();
        } else {
            int paddingValue = 0;
            if (height % mLineHeight != 0) {
               paddingValue = mLineHeight - (height % mLineHeight);
            }

            if (paddingValue <= getImagePaddingLineTop()) {
                paddingTop = 0;
            } else {
                paddingTop = (getImagePaddingLineTop() + paddingValue) / 2
                        - getImagePaddingLineTop();
            }
            paddingTop += info.getPaddingTop();
        }

        // Space inside the background that isn't the image, taken from the laid-out edges, less
        // the description when it is shown.
        int changeHeight = imageViewBg.getBottom() - imageView.getBottom()
                - (imageViewBg.getTop() - imageView.getTop());
        if (imageDes.isShown()){
            changeHeight -= imageDes.getBottom() - imageDes.getTop();
        }

        // Example: a 60 px line, 15 px top padding and 30 px of other space give an image height
        // of 120-15-30 = 75.
        height = mLineHeight * IMAGE_DRAG_LINE  - paddingTop - changeHeight;
        if (isPadding) {
            imageView.getLayoutParams().height = height;
            imageViewBlur.getLayoutParams().height = height;
            convertView.setPadding(convertView.getPaddingLeft(),
                    paddingTop, convertView.getPaddingRight(), 0);
        }
        // A negative result is returned as its absolute value.
        if (height < 0) {
            height = -height;
        }

        return height;
    }

    /**
     * Logs each item's toString; a null list logs nothing.
     */
    public static void dumpInfos(List<AttInfo> infos) {
        if (infos != null) {
            for (AttInfo info: infos) {
                NotesDebug.log(info.toString());
            }
        }
    }
    /**
     * IMAGE and TEXT make up stored content; TEXT_LINE is one wrapped line and appears only in the
     * drag list.
     */
    public enum Type {
        IMAGE, TEXT, TEXT_LINE;
    }

}
