package com.draberen.common.sync.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names for sorting and searching: upper case, without tones. Characters that are not
 * Chinese are kept, upper-cased.
 */
public class PinyinUtil {

    private static final HanyuPinyinOutputFormat sFormat = new HanyuPinyinOutputFormat();

    static {
        sFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        sFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // ü is written as V.
        sFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The first reading of a Chinese character, or null for any other character.
     */
    private static String toPinyin(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, sFormat);
            // A character with several readings yields only its first.
            return (readings == null || readings.length == 0) ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    /**
     * "中国" gives "ZHONG GUO": one syllable per character, separated by one space.
     */
    public static String getPinYin(String src) {
        StringBuilder sb = new StringBuilder();
        boolean lastIsPinyin = false;
        for (char c : src.toCharArray()) {
            String pinyin = toPinyin(c);
            if (pinyin != null) {
                // A syllable is separated from earlier text by one space, unless it starts the
                // result or follows a space. For example, "A中" gives "A ZHONG".
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                sb.append(pinyin);
                lastIsPinyin = true;
            } else {
                // A character following a syllable is separated by one space. An input space
                // serves as that separator, so "中 A" gives "ZHONG A", not two spaces.
                if (lastIsPinyin && c != ' ') {
                    sb.append(' ');
                }
                sb.append(Character.toUpperCase(c));
                lastIsPinyin = false;
            }
        }
        return sb.toString();
    }

    /**
     * "中国" gives "ZG": the initial of each Chinese character; other characters as they are,
     * upper-cased.
     */
    public static String getSpell(String src) {
        StringBuilder sb = new StringBuilder();
        for (char c : src.toCharArray()) {
            String pinyin = toPinyin(c);
            // "中a" gives "ZA". An empty string gives "" in both methods.
            sb.append(pinyin != null ? pinyin.charAt(0) : Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
