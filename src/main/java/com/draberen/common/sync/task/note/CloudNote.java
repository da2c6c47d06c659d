/*
 * Holds one synced note as mostly String fields, mirroring its database columns and JSON keys.
 * valueOf(JSONObject) and valueOf(CloudNote, Cursor) both pass each key/value pair through set,
 * which fills the matching field and ignores unknown keys. Setting "detail" also parses it into
 * mDetailList with parseDetail, which splits the text into ordered TEXT and IMAGE parts around
 * image tags. toJSONObject writes the non-empty fields back out for upload. equals and hashCode
 * depend only on mSyncId, while equalsNoteContent compares the editable content fields.
 */
package com.draberen.common.sync.task.note;

import android.database.Cursor;
import android.text.TextUtils;

import com.draberen.common.sync.task.CloudObject;
import com.draberen.common.sync.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudNote extends CloudObject {

    private static final String LOG_TAG = "CloudNote";

    /**
     * Defaults to "0", which is non-empty, so toJSONObject writes modify_time even when no value
     * was ever set.
     */
    protected String mModifyTime = "0";

    public String mPos = "-1";

    protected String mWeather = null;

    protected String mFavorite = "0";

    /**
     * Filled by set and printed by log, but toJSONObject never writes it.
     */
    public String mDirty = "0";

    public String mDeleted = "0";

    protected String mLocation;

    protected String mDetail;

    protected String mCallTimeStamp = "0";

    protected String mCallSearchNumber;

    protected String mcallSearchName;

    /**
     * Null until a "detail" key is set; after that it holds at least one part, because parseDetail
     * always returns a non-empty list.
     */
    public ArrayList<NoteDetailInfo> mDetailList;

    protected String mTitle;

    protected String mMarkdown = "0";

    /**
     * One ordered part of a note's detail text. It is an inner, non-static class, so each instance
     * needs an enclosing CloudNote; parseDetail creates them with consecutive 1-based mIndex
     * values.
     */
    public class NoteDetailInfo {

        protected NoteDetailInfo(DetailType type, String src, int imageHeight,
                int index) {
            mType = type;
            mSrc = src;
            mIndex = index;
            mImageHeight = imageHeight;
        }

        public void log() {
            CommonUtil.log(CloudNote.LOG_TAG, ">>>>>>>>>>>>>>");
            CommonUtil.log(CloudNote.LOG_TAG, "mType = " + mType);
            CommonUtil.log(CloudNote.LOG_TAG, "mSrc = " + mSrc);
            CommonUtil.log(CloudNote.LOG_TAG, "mImageDescribe = " + mImageDescribe);
            CommonUtil.log(CloudNote.LOG_TAG, "<<<<<<<<<<<<<<");
        }

        public DetailType mType;

        public String mImageDescribe;

        public String mSrc;

        /**
         * The -1 default is always overwritten by the constructor; TEXT parts get 0, and IMAGE
         * parts get the parsed height, or 0.
         */
        public int mImageHeight = -1;

        public int mIndex = -1;

        /**
         * Matches an image tag whose attributes appear in this fixed order, each separated by a
         * single space. Each .*? is lazy, so a match ends at the first '>' after "name=".
         */
        public static final String NOTE_IMAGE_PATTERN_STRING = "<image w=.*? h=.*? describe=.*? name=.*?>";

        public static final String NOTE_IAMGE_TAG = "<image w=? h=? describe=? name=?>";

        public static final String NOTE_IMAGE_TAG_SRC = "name=";

        public static final String NOTE_IMAGE_TAG_WIDTH = "w=";

        public static final String NOTE_IMAGE_TAG_HEIGHT = "h=";

        public static final String NOTE_IMAGE_TAG_DESCRIBE = "describe=";
    }

    public enum DetailType {
        IMAGE, TEXT
    }

    public CloudNote() {
        super(3);
    }

    /**
     * Every value is cast to String, so callers must pass strings; both valueOf methods do.
     * "source_id" and "sync_id" both fill mSyncId, so when both are present the one set last wins.
     * Keys not listed here are ignored.
     */
    @Override
    protected void set(String key, Object value) {
        if (key.equals("_id")) {
            mId = (String) value;
        } else if (key.equals("modify_time")) {
            mModifyTime = (String) value;
        } else if (key.equals("pos")) {
            mPos = (String) value;
        } else if (key.equals("weather")) {
            mWeather = (String) value;
        } else if (key.equals("favorite")) {
            mFavorite = (String) value;
        } else if (key.equals("dirty")) {
            mDirty = (String) value;
        } else if (key.equals("deleted")) {
            mDeleted = (String) value;
        } else if (key.equals("location")) {
            mLocation = (String) value;
        } else if (key.equals("detail")) {
            mDetail = (String) value;
            mDetailList = parseDetail((String) value);
        } else if (key.equals("call_timestamp")) {
            mCallTimeStamp = (String) value;
        } else if (key.equals("call_search_number")) {
            mCallSearchNumber = (String) value;
        } else if (key.equals("call_search_name")) {
            mcallSearchName = (String) value;
        } else if (key.equals("source_id") || key.equals("sync_id")) {
            mSyncId = (String) value;
        } else if (key.equals("title")) {
            mTitle = (String) value;
        }else if (key.equals("markdown")) {
            mMarkdown = (String) value;
        }

    }

    /**
     * Only non-empty fields are written, and the text fields are written as JSON strings. If an
     * exception is thrown, the fields added before it are kept and the partly filled object is
     * still returned.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mId)) {
                // Numeric fields are parsed from their strings. A non-numeric value is left out,
                // and the other fields and "v" are still written.
                putNumber(json, "_id", mId);
            }
            if (!TextUtils.isEmpty(mModifyTime)) {
                putNumber(json, "modify_time", mModifyTime);
            }
            if (!TextUtils.isEmpty(mPos)) {
                putNumber(json, "pos", mPos);
            }
            if (!TextUtils.isEmpty(mWeather)) {
                putNumber(json, "weather", mWeather);
            }
            if (!TextUtils.isEmpty(mFavorite)) {
                putNumber(json, "favorite", mFavorite);
            }
            if (!TextUtils.isEmpty(mDeleted)) {
                putNumber(json, "deleted", mDeleted);
            }
            if (!TextUtils.isEmpty(mLocation)) {
                json.put("location", String.valueOf(mLocation));
            }
            if (!TextUtils.isEmpty(mDetail)) {
                json.put("detail", String.valueOf(mDetail));
            }
            if (!TextUtils.isEmpty(mCallTimeStamp)) {
                json.put("call_timestamp", String.valueOf(mCallTimeStamp));
            }
            if (!TextUtils.isEmpty(mCallSearchNumber)) {
                json.put("call_search_number", String.valueOf(mCallSearchNumber));
            }
            if (!TextUtils.isEmpty(mcallSearchName)) {
                json.put("call_search_name", String.valueOf(mcallSearchName));
            }
            if (!TextUtils.isEmpty(mSyncId)) {
                json.put("sync_id", String.valueOf(mSyncId));
            }
            if (!TextUtils.isEmpty(mTitle)) {
                json.put("title", String.valueOf(mTitle));
            }
            if (!TextUtils.isEmpty(mMarkdown)) {
                json.put("markdown", String.valueOf(mMarkdown));
            }
            // Written on every call that reaches this point, whatever fields are present.
            json.put("v", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public void log() {
        CommonUtil.log(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        CommonUtil.log(LOG_TAG, "mOperation = " + mOperation.toString());
        CommonUtil.log(LOG_TAG, "mId = " + mId);
        CommonUtil.log(LOG_TAG, "mModifyTime = " + mModifyTime);
        CommonUtil.log(LOG_TAG, "mPos = " + mPos);
        CommonUtil.log(LOG_TAG, "mWeather = " + mWeather);
        CommonUtil.log(LOG_TAG, "mFavorite = " + mFavorite);
        CommonUtil.log(LOG_TAG, "mDirty = " + mDirty);
        CommonUtil.log(LOG_TAG, "mDeleted = " + mDeleted);
        CommonUtil.log(LOG_TAG, "mLocation = " + mLocation);
        CommonUtil.log(LOG_TAG, "mDetail = " + mDetail);
        CommonUtil.log(LOG_TAG, "mCallTimeStamp = " + mCallTimeStamp);
        CommonUtil.log(LOG_TAG, "mCallSearchNumber = " + mCallSearchNumber);
        CommonUtil.log(LOG_TAG, "mcallSearchName = " + mcallSearchName);
        CommonUtil.log(LOG_TAG, "mSourceId = " + mSyncId);
        CommonUtil.log(LOG_TAG, "mTitle = " + mTitle);
        CommonUtil.log(LOG_TAG, "mMarkdown = " + mMarkdown);

        // Each detail part logs itself in list order after the note's own fields.
        if (mDetailList != null && mDetailList.size() > 0) {
            for (NoteDetailInfo detail : mDetailList) {
                detail.log();
            }
        }
        CommonUtil.log(LOG_TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    /**
     * Every JSON value is turned into text with String.valueOf before set, so a number 12 becomes
     * "12" and JSONObject.NULL becomes "null". A key whose read fails is logged and skipped, and
     * the other keys are still applied.
     */
    public static CloudNote valueOf(JSONObject jsonNote) {
        CloudNote c = new CloudNote();
        Iterator<String> keys = jsonNote.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = jsonNote.get(key);
                c.set(key, String.valueOf(value));
            } catch (JSONException e) {
                e.printStackTrace();
                CommonUtil.log(LOG_TAG, "parse error,key is " + key);
            }
        }
        return c;
    }

    /**
     * When c is given, its fields are overwritten by the cursor's columns; fields with no matching
     * column keep their old values. A column whose read throws is skipped without notice. A null
     * cursor returns c, or a new note, unchanged.
     */
    public static CloudNote valueOf(CloudNote c, Cursor cursor) {
        if (c == null) {
            c = new CloudNote();
        }
        if (cursor != null) {
            String[] ColumnNames = cursor.getColumnNames();
            for (String column : ColumnNames) {
                try {
                    c.set(column, cursor.getString(cursor.getColumnIndex(column)));
                } catch (Exception e) {

                }
            }

        }
        return c;
    }

    /**
     * Only a positive eventId produces a delete record, with deleted set to "1", the id, the
     * optional sync id, and Operation.DELETE. Otherwise the note keeps its default values and
     * mOperation is not set here.
     */
    public static CloudNote createDeletedNotes(int eventId, String syncId) {
        CloudNote c = new CloudNote();
        if (eventId > 0) {
            c.mDeleted = "1";
            c.mId = String.valueOf(eventId);
            if (!TextUtils.isEmpty(syncId)) {
                c.mSyncId = syncId;
            }
            c.mOperation = Operation.DELETE;
        }
        return c;
    }

    /**
     * An empty or null mSyncId never counts as equal, not even to the same object. Two notes with
     * the same non-empty sync id are equal whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (!TextUtils.isEmpty(mSyncId) && o != null && o instanceof CloudNote) {
            CloudNote c = (CloudNote) o;
            result = mSyncId.equals(c.mSyncId);
        }
        return result;
    }

    /**
     * Consistent with equals: equal notes share one non-empty mSyncId, and so share this hash.
     */
    @Override
    public int hashCode() {
        return mSyncId == null ? 0 : mSyncId.hashCode();
    }

    /**
     * @param note
     * @return true if the content fields of both notes are equal
     */
    public boolean equalsNoteContent(CloudNote note) {
        // Compares nine content fields. mId, mModifyTime, mPos, mDirty, mDeleted and mSyncId are
        // left out, so two copies of a note can match here while their ids or modify times differ.
        return (CommonUtil.persionalEqual(mWeather, note.mWeather)
                && CommonUtil.persionalEqual(mFavorite, note.mFavorite)
                && CommonUtil.persionalEqual(mLocation, note.mLocation)
                && CommonUtil.persionalEqual(mCallTimeStamp, note.mCallTimeStamp)
                && CommonUtil.persionalEqual(mCallSearchNumber, note.mCallSearchNumber)
                && CommonUtil.persionalEqual(mcallSearchName, note.mcallSearchName)
                && CommonUtil.persionalEqual(mTitle, note.mTitle)
                && CommonUtil.persionalEqual(mDetail, note.mDetail) && CommonUtil.persionalEqual(mMarkdown, note.mMarkdown));

    }

    // splits the detail into text parts and <image ...> tag parts
    public ArrayList<NoteDetailInfo> parseDetail(String detail) {
        ArrayList<NoteDetailInfo> detailList = new ArrayList<NoteDetailInfo>();
        int index = 0;
        // Empty or null detail still yields one empty TEXT part with index 1.
        if (TextUtils.isEmpty(detail)) {
            NoteDetailInfo noteinfo = new NoteDetailInfo(DetailType.TEXT, "", 0, ++index);
            detailList.add(noteinfo);
        } else {
            int currentPoint = 0;
            Pattern p = Pattern.compile(NoteDetailInfo.NOTE_IMAGE_PATTERN_STRING);
            Matcher m = p.matcher(detail);
            // Example: "ab<image w=10 h=20 describe=x name=p.png>cd" yields TEXT "ab" with index
            // 1, IMAGE "p.png" with height 20, describe "x" and index 2, and then TEXT "cd" with
            // index 3.
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                String att = detail.substring(start, end);

                // Each attribute value starts right after its first "key=" inside the tag and runs
                // to the next space, so a describe value is cut at its first space.
                int widthStartPos = att.indexOf(NoteDetailInfo.NOTE_IMAGE_TAG_WIDTH)
                        + NoteDetailInfo.NOTE_IMAGE_TAG_WIDTH.length();
                int widthendPos = att.indexOf(" ", widthStartPos);

                int heightStartPos = att.indexOf(NoteDetailInfo.NOTE_IMAGE_TAG_HEIGHT)
                        + NoteDetailInfo.NOTE_IMAGE_TAG_HEIGHT.length();
                int heightendPos = att.indexOf(" ", heightStartPos);

                int describeStartPos = att.indexOf(NoteDetailInfo.NOTE_IMAGE_TAG_DESCRIBE)
                        + NoteDetailInfo.NOTE_IMAGE_TAG_DESCRIBE.length();
                int describeEndPos = att.indexOf(" ", describeStartPos);

                int srcStartPos = att.indexOf(NoteDetailInfo.NOTE_IMAGE_TAG_SRC)
                        + NoteDetailInfo.NOTE_IMAGE_TAG_SRC.length();
                // The name value runs to the end of the tag, with the closing '>' dropped.
                int srcEndPos = att.length() - 1;

                String describe = "";
                int height = 0;
                String src = "";
                if (widthendPos > widthStartPos) {
                    att.substring(widthStartPos, widthendPos);
                }
                if (heightendPos > heightStartPos) {
                    // A non-numeric height leaves the height at its default.
                    try {
                        height = Integer.parseInt(att.substring(heightStartPos, heightendPos));
                    } catch (NumberFormatException e) {
                        height = 0;
                    }
                }
                if (describeEndPos > describeStartPos) {
                    describe = att.substring(describeStartPos, describeEndPos);
                }
                if (srcEndPos > srcStartPos) {
                    src = att.substring(srcStartPos, srcEndPos);
                }

                // Text between the end of the last tag and this one becomes a TEXT part; two tags
                // with nothing between them add no empty part.
                if (currentPoint < start) {
                    String text = detail.substring(currentPoint, start);
                    NoteDetailInfo textInfo = new NoteDetailInfo(DetailType.TEXT, text, 0,
                            ++index);
                    detailList.add(textInfo);
                }
                NoteDetailInfo imageInfo = new NoteDetailInfo(DetailType.IMAGE, src, height,
                        ++index);
                imageInfo.mImageDescribe = describe;
                detailList.add(imageInfo);

                // Later text parts start right after this tag.
                currentPoint = end;
            }

            // This check holds on every call, so a trailing TEXT part is always added; it is empty
            // when the detail ends with a tag.
            if (currentPoint <= detail.length()) {
                String text = "";
                if (currentPoint == detail.length()) {
                    text = "";
                } else {
                    text = detail.substring(currentPoint, detail.length());
                }
                NoteDetailInfo textInfo = new NoteDetailInfo(DetailType.TEXT, text, 0, ++index);
                detailList.add(textInfo);
            }
        }
        return detailList;
    }

}
