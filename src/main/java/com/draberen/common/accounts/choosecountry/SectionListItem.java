/*
 * One country entry, parsed from a "name,code" string, with a pinyin sort key, a spell string and
 * a header letter derived through PinyinUtil. compareTo orders entries by Chinese-locale collation
 * of the pinyin key. IsNeedShowHeaderLetter sets the flag that SectionListAdapter reads to decide
 * whether a row shows its letter header.
 */
package com.draberen.common.accounts.choosecountry;

import android.text.TextUtils;

import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.PinyinUtil;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

public class SectionListItem implements Serializable, Comparable {

    private static final String TAG = "SectionListItem";
    /**
     * One Collator is shared by every instance and used only in compareTo.
     */
    private static final Collator mChinaCollator = Collator.getInstance(Locale.CHINA);
    // 国家名称
    public String mCountryName;
    // 国家编码
    public String mStateCode;
    // listView中的位置
    public int mPositionForListView = -1;
    // 拼音
    public String mSortPinyinName;
    // 拼音
    public String mSpell;
    // 首字母
    public String mHeaderLetter;
    // 是否需要显示字母标记
    public boolean mIsNeedShowHeader;

    public SectionListItem() {
        mCountryName = null;
        mStateCode = null;
        mSortPinyinName = null;
        mSpell = null;
        mHeaderLetter = null;
    }

    /**
     * Null or empty input leaves every string field null. Otherwise the text must contain a comma:
     * "China,86" gives name "China" and code "86". Text with no comma throws
     * ArrayIndexOutOfBoundsException, and any parts after the second are ignored.
     */
    public SectionListItem(String StrStateFormatName) {

        if (!TextUtils.isEmpty(StrStateFormatName)) {
            String[] localStateFormatNameArray = StrStateFormatName.split(",");
            mCountryName = localStateFormatNameArray[0];
            mStateCode = localStateFormatNameArray[1];

            // 记录国家名称的拼音和首字母
            mSortPinyinName = PinyinUtil.getPinYin(mCountryName);
            mSpell = PinyinUtil.getSpell(mCountryName);
            // The header letter is the first char of the pinyin name, so PinyinUtil.getPinYin must
            // return a non-empty string here.
            mHeaderLetter = mSortPinyinName.substring(0, 1);
        }
    }

    /**
     * 与前一条目的首字母比较，判断本条目的字母标题是否需要显示
     */
    public void IsNeedShowHeaderLetter(SectionListItem higherItem) {
        // Both header letters must be non-null. The flag is only ever set to true, never cleared,
        // so calling this again cannot hide a header.
        if (!mHeaderLetter.equals(higherItem.mHeaderLetter)) {
            mIsNeedShowHeader = true;
        }
    }

    public void sectionLog() {
        CommonUtil.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>");
        CommonUtil.log(TAG, "mCountryName is : " + mCountryName);
        CommonUtil.log(TAG, "mStateCode is : " + mStateCode);
        CommonUtil.log(TAG, "mHeaderLetter is : " + mHeaderLetter);
        CommonUtil.log(TAG, "mSortPinyinName is : " + mSortPinyinName);
        CommonUtil.log(TAG, "mSpell is : " + mSpell);
        CommonUtil.log(TAG, "mIsNeedShowHeader is : " + mIsNeedShowHeader);
        CommonUtil.log(TAG, "<<<<<<<<<<<<<<<<<<<<<<<");
    }

    @Override
    public int compareTo(Object another) {
        // Any object that is not a SectionListItem compares as equal (0).
        int result = 0;
        if (another instanceof SectionListItem) {
            result = mChinaCollator.compare(mSortPinyinName,
                    ((SectionListItem) another).mSortPinyinName);
        }
        return result;
    }

}
