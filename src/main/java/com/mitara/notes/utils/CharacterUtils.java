/*
 * Classifies characters and code points for text layout: membership in the start, end and
 * not-at-line-start punctuation tables, Tibetan, Chinese and Hanzi tests, ASCII letters, line
 * feed, a code-point range test named for emoji, and the drawn width of one code point. Most
 * checks have a char form and an int code-point form. The code-point form converts with
 * Character.toChars and then looks only at a single char; where it checks the length, it returns
 * false for code points that need two chars. The punctuation checks are linear scans of small char
 * tables that stop at the first match.
 */
package com.mitara.notes.utils;

import android.graphics.Paint;

public class CharacterUtils {
    private static final boolean DEBUG = false;
    private static final String TAG = "CharacterUtils";

    /**
     * Opening brackets and quotes in ASCII and full-width forms, plus two currency signs;
     * isStartPun matches against this table.
     */
    private static final char[] START_PUNCTUATION = {
        // ascii
        '(', '[', '{',
        // unicode
        '‘', '“', '〈', '《', '「', '『', '【','〔','〖','（','［','｛', '￡', '￥'
    };

    /**
     * Closing brackets and quotes, '%', common ASCII and full-width sentence punctuation, and one
     * Tibetan-block code point; both isEndPun and isBreakLinePun depend on this table.
     */
    private static final char[] END_PUNCTUATION = {
        // ascii
        '%', ')', ']', '}',
        // unicode
        '’', '”', '〉', '》', '」', '』', '】', '〕','〗', '）', '］', '｝',
        // 常用标点
        ',', '，', '.', '。', '?', '!', '？', '！', ';', '；', '：', '、',

        '\u0f0b'
    };

    // 开头不折行
    private static final char[] NOT_AT_LINE_START = {
        ':',
    };
    
    //藏文标点
    private static final char[] TIBET = {
        '\u0f0d',
        '\u0f0b',
    };
    public static boolean isContainsTibet(int sInCodePoint){
        // Only a BMP code point can produce a one-char string equal to either Tibetan value, so
        // any supplementary code point returns false.
        String sString = new String(Character.toChars(sInCodePoint));
        return sString.contains("\u0f0d") || sString.contains("\u0f0b");
    }
    
    public static boolean isTibetEnd(char inChar){
        boolean sIsTibet = false ;
        // Only the two TIBET entries match here.
        for (int sIndex = 0; sIndex < TIBET.length; sIndex++) {
            if (inChar == TIBET[sIndex]) {
                sIsTibet = true;
                break;
            }
        }
        return sIsTibet;
    }
    
    public static boolean isTibetEnd(int inCodePoint){
        char[] sInCharArray = Character.toChars(inCodePoint);
        // A code point that needs two chars is rejected.
        if (sInCharArray == null ||sInCharArray.length > 1) {
            return false;
        }
        // For a single char this is the range test of isTibetan, 0x0F00 to 0x0FFF, so it matches a
        // wider set than the char overload, which matches only the two TIBET entries.
        return isTibetan(sInCharArray[sInCharArray.length - 1]);
    }

    /**
     * 判断字符是否在开头禁止换行
     * 
     * @param inCodePoint
     *            要判断合法性的unicode编码
     * @return true表示在开头禁止换行，否则为false
     */
    public static boolean isNotLineStart(int inCodePoint) {
        char[] sInCharArray = Character.toChars(inCodePoint);
        // A code point made of a surrogate pair returns false.
        if (sInCharArray == null ||sInCharArray.length > 1) {
            return false;
        }
        return isNotLineStart(sInCharArray[0]);
    }

    /**
     * 判断字符是否在开头禁止换行
     * 
     * @param inChar
     *            要判断合法性的字符
     * @return true表示在开头禁止换行，否则为false
     */
    public static boolean isNotLineStart(char inChar) {
        boolean sIsNLSC = false;
        // NOT_AT_LINE_START holds only ':', so this is true for just that char; the full-width '：'
        // is not included.
        for (int sIndex = 0; sIndex < NOT_AT_LINE_START.length; sIndex++) {
            if (inChar == NOT_AT_LINE_START[sIndex]) {
                sIsNLSC = true;
                break;
            }
        }
        return sIsNLSC;
    }

    /**
     * 判断字符是否前标点
     * 
     * @param inCodePoint
     *            要判断合法性的unicode编码
     * @return true表示为前标点，其他为false
     */
    public static boolean isStartPun(int inCodePoint) {
        char[] sInCharArray = Character.toChars(inCodePoint);
        LogTag.d("isEndPun", "isStartPun: String:  " + String.valueOf(sInCharArray));
        if (sInCharArray == null || sInCharArray.length > 1) {
            return false;
        }
        return isStartPun(sInCharArray[0]);
    }

    /**
     * 判断字符是否前标点
     * 
     * @param inChar
     *            要判断合法性的字符
     * @return true表示为前标点，其他为false
     */
    public static boolean isStartPun(char inChar) {
        boolean sIsStartPunc = false;
        // For example, both '(' and '（' return true, while ')' returns false.
        for (int sIndex = 0; sIndex < START_PUNCTUATION.length; sIndex++) {
            if (inChar == START_PUNCTUATION[sIndex]) {
                sIsStartPunc = true;
                break;
            }
        }
        return sIsStartPunc;
    }

    /**
     * 判断字符是否尾标点
     * 
     * @param inCodePoint
     *            要判断合法性的unicode编码
     * @return true表示为尾标点，其他为false
     */
    public static boolean isEndPun(int inCodePoint) {
        char[] sInCharArray = Character.toChars(inCodePoint);
        LogTag.d("isEndPun", "inCodePoint len: " + sInCharArray.length + String.valueOf(sInCharArray));
        // A code point that needs two chars returns false.
        if (sInCharArray == null || sInCharArray.length > 1) {
            return false;
        }
        return isEndPun(sInCharArray[0]);
    }

    /**
     * 判断字符是否尾标点
     * 
     * @param inChar
     *            要判断合法性的字符
     * @return true表示为尾标点，其他为false
     */
    public static boolean isEndPun(char inChar) {
        boolean sIsEndPunc = false;
        // ASCII ':' is not in this table (it is in NOT_AT_LINE_START), but the full-width '：' is;
        // '-' returns false.
        for (int sIndex = 0; sIndex < END_PUNCTUATION.length; sIndex++) {
            if (inChar == END_PUNCTUATION[sIndex]) {
                sIsEndPunc = true;
                LogTag.d("isEndPun", "isEndPun" + sIsEndPunc);
                break;
            }
        }
        return sIsEndPunc;
    }

    /**
     * 判断是否为回车(Ascii,Unicode)
     * 
     * @param inCodePoint
     *            要判断的字符
     * @return true : 为回车字符, false : 非回车字符
     */
    public static boolean isEnterChar(int inCodePoint) {
        char[] sInCharArray = Character.toChars(inCodePoint);
        // A code point made of a surrogate pair returns false.
        if (sInCharArray == null || sInCharArray.length > 1) {
            return false;
        }
        return isEnterChar(sInCharArray[0]);
    }

    /**
     * Only the line feed counts, so '\r' returns false and CRLF text is detected by its LF alone.
     */
    private static final char CHAR_ENTER = '\n';

    /**
     * 判断是否为回车(Ascii,Unicode)
     * 
     * @param inChar
     *            要判断的字符
     * @return true : 为回车字符, false : 为非回车字符
     */
    public static boolean isEnterChar(char inChar) {
        return inChar == CHAR_ENTER;
    }

    /**
     * 根据字符的Unicode判断是否为中文字符
     * 
     * @param inChar
     *            要判断的字符
     * @return true : 是中文字符, false : 不是中文字符
     */
    public static boolean isChinese(char inChar) {
        Character.UnicodeBlock sUb = Character.UnicodeBlock.of(inChar);
        return isChinese(sUb);
    }

    /**
     * 根据字符的Unicode码判断是否为中文字符
     * 
     * @param inCodePoint
     *            要判断的字符的Unicode码
     * @return true : 是中文字符, false : 不是中文字符
     */
    public static boolean isChinese(int inCodePoint){
        Character.UnicodeBlock sUb = Character.UnicodeBlock.of(inCodePoint);
        return isChinese(sUb);
    }

    private static boolean isChinese(Character.UnicodeBlock inUb){
        boolean sIsChinese = false;
        // Whole Unicode blocks count here, including the punctuation blocks and the half-width and
        // full-width forms, so '，', '—' and half-width katakana return true. Extension B lies
        // above 0xFFFF, so only the int overload can match it.
        if (inUb == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || inUb == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || inUb == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || inUb == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || inUb == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || inUb == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || inUb == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
            sIsChinese = true;
        }
        return sIsChinese;
    }

    /**
     * 根据字符的Unicode判断是否为汉字
     * 
     * @param inChar
     *            要判断的字符
     * @return true : 是汉字, false : 不是汉字
     */
    public static boolean isHanzi(char inChar) {
        // This range lies inside the CJK Unified Ideographs block, so a char such as 0x9FA6
        // returns false here but true from isChinese.
        return (inChar >= 0x4e00) && (inChar <= 0x9fa5);
    }
    
    /**
     * 根据字符的Unicode判断是否为汉字
     * 
     * @param inCodePoint
     *            要判断的字符的Unicode码
     * @return true : 是汉字, false : 不是汉字
     */
    public static boolean isHanzi(int inCodePoint) {
        // Only the first char is tested; for a supplementary code point that char is a high
        // surrogate (0xD800 to 0xDBFF), so the result is false.
        char sCharIn = (Character.toChars(inCodePoint))[0];
        return (sCharIn >= 0x4e00) && (sCharIn <= 0x9fa5);
    }
    /**
     * 根据字符的Unicode判断是否为藏文
     * 
     * @param inCodePoint
     *            要判断的字符的Unicode码
     * @return true : 是藏文, false : 不是藏文
     */
    public static boolean isTibetan(int inCodePoint) {
        // A supplementary code point gives a high surrogate here, which is outside the Tibetan
        // range, so the result is false.
        char sCharIn = (Character.toChars(inCodePoint))[0];
        return isTibetan(sCharIn);
    }
    
    /**
     * 根据字符的Unicode判断是否为藏文
     * 
     * @param inChar
     *            要判断的字符
     * @return true : 是藏文, false : 不是藏文
     */
    public static boolean isTibetan(char inChar) {
        return (inChar >= 0x0F00) && (inChar <= 0x0FFF);
    }

    /**
     * 判断字符是否为Emoji字符
     * 
     * @param inCodePoint
     *            要判断的字符的Unicode码
     * @return true : 是Emoji字符, false : 不是Emoji字符
     */
    public static boolean isEmojiCharacter(int inCodePoint) {
        // Returns true only for code points outside the listed ranges: 0x1 to 0x8, 0xB, 0xC, 0xE
        // to 0x1F, 0xD800 to 0xDFFF, 0xFFFE, 0xFFFF, negative values and values above 0x10FFFF.
        // For example, 0x1F600 falls in 0x10000 to 0x10FFFF and returns false, while the lone
        // surrogate 0xD83D returns true.
        return !((inCodePoint == 0x0) || (inCodePoint == 0x9) || (inCodePoint == 0xA)
                || (inCodePoint == 0xD)
                || ((inCodePoint >= 0x20) && (inCodePoint <= 0xD7FF))
                || ((inCodePoint >= 0xE000) && (inCodePoint <= 0xFFFD))
                || ((inCodePoint >= 0x10000) && (inCodePoint <= 0x10FFFF)));
    }

    /**
     * 获取某一个字符的UTF-16编码所占char数
     * 
     * @param inCodePoint
     *            字符的Unicode码
     * @return UTF-16编码所占char数
     */
    public static int codePointCharNumber(int inCodePoint) {
        // Character.charCount returns 2 for values of 0x10000 or more and 1 otherwise, without
        // checking that the code point is valid.
        return Character.charCount(inCodePoint);
    }

    /**
     * 测量一个字符(codePoint)的宽度
     * 
     * @param inTextPaint
     *            文本的画笔
     * @param inCodePoint
     *            字符的Unicode码
     * @return 相应字符的宽度
     */
    public static float measureCodePointWidth(Paint inTextPaint, int inCodePoint) {
        float sEveryPointW;
        // ascent() is negative, so descent minus ascent is the full font height; for example,
        // ascent -28 and descent 7 give 35. That height is used as a square width.
        float EMOJI_WIDTH = inTextPaint.descent() - inTextPaint.ascent();
        // A code point that needs two chars always takes the font-height width; a single char
        // takes it only when isEmojiCharacter is true.
        if (codePointCharNumber(inCodePoint) == 1) {
            if (isEmojiCharacter(inCodePoint)) {
                sEveryPointW = EMOJI_WIDTH;
            } else {
                float[] sTextMeasureWidth = new float[1];
                // getTextWidths writes one width for each char, and this string has exactly one
                // char.
                inTextPaint.getTextWidths(String.valueOf(Character.toChars(inCodePoint)), sTextMeasureWidth);
                sEveryPointW = sTextMeasureWidth[0];
            }
        } else {
            sEveryPointW = EMOJI_WIDTH;
        }
        return sEveryPointW;
    }

    /**
     * 判断是否为断单词的标志
     * 
     * @param inCodePoint
     *            要判断的字符的Unicode码
     * @return true : 为断单词的标志, false : 不为断单词的标志
     */
    public static boolean isBreakLinePun(int inCodePoint) {
        // 断词的标志：结尾标点、空白字符、汉字
        boolean sIsEndPun = isEndPun(inCodePoint);
        // Character.isWhitespace excludes the no-break spaces such as U+00A0, so those do not
        // count as break marks.
        boolean sIsWhiteSpace = Character.isWhitespace(inCodePoint);
        boolean sIsHanzi = isHanzi(inCodePoint);
        LogTag.d(TAG, "isEndPun:" + sIsEndPun + "  isWS:" + sIsWhiteSpace + "   isHZ:" + sIsHanzi);
        // For example, '，', ' ' and '中' are break marks, while 'a' and '(' are not.
        return sIsEndPun || sIsWhiteSpace || sIsHanzi;
    }

    /**
     * 判断是否为数字或字母
     * 
     * @param inChar
     *            要判断的字符
     * @return true : 为数字或字母, false : 不是数字或字母
     */
    public static boolean isLetterOrDigit(char inChar) {
        // Letters and digits from any script count, so '中' is true here but false from
        // isEngLetterOrDigit.
        return Character.isLetterOrDigit(inChar);
    }

    /**
     * 判断是否为数字或字母
     * 
     * @param inCodePoint
     *            要判断的字符的Unicode码
     * @return true : 为数字或字母, false : 不是数字或字母
     */
    public static boolean isLetterOrDigit(int inCodePoint) {
        // This uses the same any-script test as the char overload, and it also accepts
        // supplementary code points.
        return Character.isLetterOrDigit(inCodePoint);
    }

    /**
     * 根据字符的Unicode判断是否为英文字符
     * 
     * @param word
     *            要判断的字符
     * @return true : 是英文字符, false : 不是英文字符
     */
    public static boolean isEnglishLatter(char word) {
        // Only ASCII 'A' to 'Z' (65 to 90) and 'a' to 'z' (97 to 122) count; an accented letter
        // such as 'é' returns false.
        return ((word >= 65 && word <= 90) || (word >= 97 && word <= 122));
    }

    /**
     * 根据字符的Unicode判断是否为英文字符
     * 
     * @param inCodePoint
     *            要判断的字符的Unicode码
     * @return true : 是英文字符, false : 不是英文字符
     */
    public static boolean isEnglishLatter(int inCodePoint) {
        // Only the first char is tested, so a supplementary code point yields a surrogate and
        // returns false.
        char word = Character.toChars(inCodePoint)[0];
        return isEnglishLatter(word);
    }

    /**
     * 根据字符的Unicode判断是否为数字或英文字母
     * 
     * @param inChar
     *            要判断的字符
     * @return true : 是数字或英文字母, false : 不是数字或英文字母
     */
    public static boolean isEngLetterOrDigit(char inChar) {
        // Character.isDigit also accepts non-ASCII decimal digits such as the full-width '１', so
        // only the letter part is limited to ASCII.
        return isEnglishLatter(inChar) || Character.isDigit(inChar);
    }

    /**
     * 根据字符的Unicode判断是否为数字或英文字母
     * 
     * @param inCodePoint
     *            要判断的字符的Unicode码
     * @return true : 是数字或英文字母, false : 不是数字或英文字母
     */
    public static boolean isEngLetterOrDigit(int inCodePoint) {
        // Only the first char is tested, so a supplementary code point yields a surrogate and
        // returns false.
        char word = Character.toChars(inCodePoint)[0];
        return isEngLetterOrDigit(word);
    }
}
