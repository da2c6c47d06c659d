/*
 * Static text helpers for the notes editor: they wrap strings in Spannables, measure text width
 * per Unicode code point with a Paint, detect Chinese or other-script letters, insert spaces where
 * Chinese and Latin text touch, and read or strip the Markdown-like tags the notes use (#
 * headings, ** bold, __ underline, > quotes, list markers and bracketed lines). removeMarkdownTag
 * first runs the private formatMarkdownTags to bring line-start tags into one form, then deletes
 * them. buildWebpageShareContent chains image-tag removal, optional removeMarkdownTag and
 * truncation into a short preview. The width methods go through toCodePoints so a surrogate pair
 * counts once; all methods are static and share no state.
 */
package com.mitara.notes.utils;

import android.graphics.Paint;
import android.text.Spannable;
import android.text.TextUtils;

import com.mitara.notes.NotesApplication;
import com.mitara.notes.R;
import com.mitara.notes.markdown.BoldSpec;
import com.mitara.notes.markdown.ComplexString;
import com.mitara.notes.markdown.MarkdownConstances;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NStringUtils {

    /**
     * Wraps the text in a new Spannable from the default factory so spans can be attached to it
     * later.
     */
    public static Spannable createSpannable(String content){
        Spannable.Factory factory = Spannable.Factory.getInstance();
        Spannable spannable = factory.newSpannable(content);
        return spannable;
    }

    public static Spannable createSpannable(char[] content){
        String str = String.valueOf(content);
        return createSpannable(str);
    }

    /**
     * Delegates to NotesLinkify.findLinks; mask selects the link kinds as defined there.
     */
    public static ArrayList<NotesLinkify.LinkSpec> findLinkSpecs(String text, int mask) {
        return NotesLinkify.findLinks(text, mask);
    }

    /**
     * Sums the width of each code point rather than each char, so a surrogate pair is measured
     * once; an empty string gives 0.
     */
    public static float measureStringLen (Paint paint, String content) {
        final int[] codePoints = toCodePoints(content);
        float result = 0f;
        for (int i = 0; i < codePoints.length; i++) {
            final float tmpWidth = CharacterUtils.measureCodePointWidth(paint, codePoints[i]);
            result += tmpWidth;
        }
        return result;
    }

    /**
     * Same per-code-point sum as measureStringLen, but it returns true as soon as the running
     * total strictly exceeds viewWidth, so long text stops early; a total exactly equal to
     * viewWidth gives false.
     */
    public static boolean isLargerThanViewWidth(Paint paint, String content, float viewWidth) {
        final int[] codePoints = toCodePoints(content);
        float result = 0f;
        for (int i = 0; i < codePoints.length; i++) {
            final float tmpWidth = CharacterUtils.measureCodePointWidth(paint, codePoints[i]);
            result += tmpWidth;
            if (result > viewWidth) {
                return true;
            }
        }
        return false;
    }




    /**
     * 作用：将一个字符串中的字符转化为codePoint，返回一个存储Unicode码的int数组。<br/>
     * 得到字符串长度，转化为unicode码表后，码的个数是字符串的实际长度，<br/>
     * String.length()返回的却是错误的，因为它得到是错误的码点总数。这样实际存在的码可能会丢失
     */
    public static int[] toCodePoints(String src) {
        final int len = src.length();
        int[] codePoints = new int[src.codePointCount(0, len)];
        // i advances by offsetByCodePoints, so a surrogate pair moves i by 2 while new_len moves
        // by 1; for example, 'a' followed by one supplementary character has length 3 but yields 2
        // ints.
        for (int i = 0, new_len = 0; i < len; i = src.offsetByCodePoints(i, 1), new_len++) {
            codePoints[new_len] = src.codePointAt(i);
        }
        return codePoints;
    }

    /**
     * The class covers U+4E00..U+9FA5, and find() stops at the first such char anywhere in the
     * string; the pattern is compiled again on every call.
     */
    public static boolean isContainsHanZi(String str){
        String regEx = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.find();
    }

    /**
     * 是否包含非中英文数字文字
     */
    public static boolean isContainsOtherLanguage(int[] codePoints) {
        // Only letters are tested, so digits, punctuation and spaces never trigger it; the first
        // letter that CharacterUtils rates as neither English nor Chinese returns true, and an
        // empty array gives false.
        for (int c : codePoints) {
            if(Character.isLetter(c)){
                if(!CharacterUtils.isEnglishLatter(c) && !CharacterUtils.isChinese(c)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends each char and, when shouldAddSpace accepts its neighbours, a space right after it.
     * At the edges the neighbours are clamped: before is arr[0] for i = 0, next is the current
     * char at the last index, and next2 is the last char. For example, the '%' in "5%off" has a
     * digit before it and a non-space after it, so a space follows it; a final '%' after a digit
     * also gets a trailing space, because next then equals '%'. An empty string returns "".
     */
    public static String addSpaceIfENConnectedCN(String string){
        char[] arr = string.toCharArray();
        int lenght = arr.length;
        char current;
        char next;
        char next2;
        char before;
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < lenght; i ++) {
            current = arr[i];
            next = arr[(i+1) >= lenght ? i : i+1];
            next2 = arr[(i+1+1) >= lenght ? lenght-1 : i+1+1];
            before = (i-1) < 0 ? arr[0] : arr[i-1];
            sb.append(current);
            if(shouldAddSpace(before, current, next, next2)) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * The rules are ORed, so any one suffices; before is read only by the '%' rule and next2 only
     * by the '@' rule.
     */
    private static boolean shouldAddSpace(char before, char current, char next, char next2) {
        return (CharacterUtils.isChinese(current) && CharacterUtils.isEngLetterOrDigit(next)) ||    //中文后紧跟英文或数字
        (CharacterUtils.isEngLetterOrDigit(current) && CharacterUtils.isChinese(next)) ||    //英文或数字后紧跟中文
        (CharacterUtils.isChinese(current) && next == '@') ||    //中文后紧跟@
        (CharacterUtils.isEnglishLatter(current) && next == '@' && CharacterUtils.isChinese(next2)) ||   //英文后紧跟@后紧跟中文
        (current == '%' && Character.isDigit(before) && next != ' ');  //%前有数字且%后无空格，%视为一般符号，所以不比%前空格，需手动加上
    }



    /**
     * Builds a bit mask of the heading levels found: 1 for '#', 2 for '##', 4 for '###', each at
     * the very start or after a newline, optionally behind '['. At the start only the longest
     * matching prefix counts. For example, "#a\n##b" gives 1 | 2 = 3.
     */
    public static int checkTitleTypeFlag(String str){
        int result = 0;
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        if (str.startsWith("###")||str.startsWith("[###")) {
            result |= 4;
        } else if (str.startsWith("##")||str.startsWith("[##")) {
            result |= 2;
        } else if (str.startsWith("#")||str.startsWith("[#")) {
            result |= 1;
        }
        // After each "\n#" the next one or two chars pick the level, and the length tests use a
        // strict '<'; so "x\n##" with nothing after it yields 1, while "x\n##b" yields 2.
        Pattern p = Pattern.compile("\n#");
        Matcher m = p.matcher(str);
        while (m.find()) {
            if ((m.end() + 2<str.length())&&str.subSequence(m.end(), m.end() + 2).equals("##")) {
                result |= 4;
            } else if ((m.end() + 1<str.length())&&str.subSequence(m.end(), m.end() + 1).equals("#")) {
                result |= 2;
            } else {
                result |= 1;
            }
        }
        // Repeats the same scan for headings inside a bracketed line that start with "\n[#".
        Pattern p1 = Pattern.compile("\n\\[#");
        Matcher m1 = p1.matcher(str);
        while (m1.find()) {
            if ((m1.end() + 2<str.length())&&str.subSequence(m1.end(), m1.end() + 2).equals("##")) {
                result |= 4;
            } else if ((m1.end() + 1<str.length())&&str.subSequence(m1.end(), m1.end() + 1).equals("#")) {
                result |= 2;
            } else {
                result |= 1;
            }
        }
        return result;
    }

    /**
     * Requires the bold tag from MarkdownConstances at both ends and no other "**" in the slice
     * that drops two chars from each end; strings of four chars or fewer are rejected outright.
     */
    public static boolean isBoldLine(String str) {
        return str.length() > 4
                && str.startsWith(MarkdownConstances.MarkdownTag.blodA.tagStrVal)
                && str.endsWith(MarkdownConstances.MarkdownTag.blodA.tagStrVal)
                && !str.subSequence(2,str.length() - 2).toString().contains("**");

    }

    /**
     * For each input line, builds a ComplexString that keeps the raw text as the width string and
     * holds the content with bold markers removed. It adds one BoldSpec per bold run, with offsets
     * into that stripped content.
     */
    public static ComplexString[] buildComplexStrings(String[] str) {
        ComplexString[] complexStrings = new ComplexString[str.length];

        Pattern p = Pattern.compile("(\\*\\*)(.*?)(\\*\\*)");//** **之间的内容
        int i=0,j=str.length;
        for(; i<j;i++) {
            ComplexString csString = new ComplexString();
            complexStrings[i] = csString;
            String fullStr = str[i];
            csString.setWidthSpanString(fullStr);
            csString.setContentString(fullStr);
            Matcher m = p.matcher(fullStr);
            int pointer = 0;
            while (m.find()) {
                int mstart = m.start();
                int mend = m.end();
                // A 4-char match is an empty "****": it is skipped, stays in the content, and does
                // not advance pointer.
                if ((mend - mstart)!=4) {
                    BoldSpec boldSpec = new BoldSpec();
                    boldSpec.fullConetnt = fullStr.substring(mstart,mend);
                    boldSpec.content = boldSpec.fullConetnt.replace("**", "");
                    // pointer counts the runs already stripped, so each start moves back 4 chars
                    // per earlier run. In "a**b**c**d**" the matches start at 1 and 7 and become
                    // start 1, end 2 and start 3, end 4, which are 'b' and 'd' in "abcd".
                    boldSpec.start = mstart - pointer * 4;
                    boldSpec.end = boldSpec.start + (mend - mstart) - 4;
                    csString.addBoldSpec(boldSpec);
                    String repStr = csString.getContentString().replace(boldSpec.fullConetnt, boldSpec.content);
                    csString.setContentString(repStr);
                    pointer++;
                }
            }
        }
        // Debug-only dump of each stripped content string through NotesDebug.
        if (NotesDebug.DEBUG) {
            for (i=0;i<complexStrings.length;i++) {
                NotesDebug.d("buildComplexStrings :" + complexStrings[i].getContentString());
            }
        }
        return complexStrings;
    }

    /**
     * Accepts a line that starts with digits followed by ". ", as in "12. item". Null, empty or
     * leading-'0' input returns false before the regex runs.
     */
    public static boolean isStartNumberList(String string){
        if(TextUtils.isEmpty(string)||string.startsWith("0")) return false;
        Pattern p = Pattern.compile("(^[0-9]+)\\. (.*)+");
        Matcher m = p.matcher(string);
        return m.find();
    }

    /**
     * Like isStartNumberList, but the string must be only the marker: "3. " gives true and "3. x"
     * gives false.
     */
    public static boolean isStartNumberListOnly(String string){
        if(TextUtils.isEmpty(string)||string.startsWith("0")) {
            return false;
        }
        Pattern p = Pattern.compile("^[0-9]+(\\. )$");
        Matcher m = p.matcher(string);
        return m.find();
    }

    /**
     * '&' is replaced first, so the '&' inside the entities added later is not escaped again; each
     * space becomes &nbsp;.
     */
    public static String EncodeHtml(String content){
        return content.replace("&","&amp;").replace("\"","&quot;").replace(" ","&nbsp;").replace("<","&lt;").replace(">", "&gt;");
    }

    public static String DecodeHtml(String content){
        // "&amp;" is decoded last so a text like "&amp;lt;" comes back as "&lt;" and not "<".
        return content.replace("&quot;","\"").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;","&");
    }

    /**
     * Brings line-start tags into one form for removeMarkdownTag. A "\n" is prepended so the first
     * line matches the "\n" patterns, and it is cut off again at the end. A line "**[text]**"
     * becomes "[**text**]" unless its inner text is empty or holds its own "**". Single spaces
     * after a line-start >, [, *, -, + or # and after heading runs are dropped. Null or empty
     * input is returned unchanged.
     */
    private static String formatMarkdownTags(String textString) {
        if(!TextUtils.isEmpty(textString)) {
            textString = "\n" + textString;

            Pattern p1 = Pattern.compile("(\n)(\\*\\*\\[)(.*?)(\\]\\*\\*)");
            Matcher m1 = p1.matcher(textString);
            String deleteStr = new String(textString);
            while(m1.find()) {
                int mstart = m1.start();
                int mend = m1.end();
                String tempCenter = textString.substring(mstart,mend);
                // A 7-char match is "\n**[]**", an empty bracket, which is left as it is.
                if ((tempCenter.length()==7)) {
                    continue;
                } else {
                    // Drops "\n**[" (4 chars) and "]**" (3 chars) to get the inner text.
                    String subStrin = tempCenter.substring(4,tempCenter.length() - 3);
                    if (subStrin.contains("**")) {
                        continue;
                    } else {
                        String centerBold = ("\n[**")+subStrin+("**]");
                        deleteStr = deleteStr.replace(tempCenter,centerBold);
                    }
                }
            }
            deleteStr = deleteStr.replace("\n> ", "\n>");
            deleteStr = deleteStr.replace("\n >", "\n>");
            deleteStr = deleteStr.replace("\n [", "\n[");
            deleteStr = deleteStr.replace("\n *", "\n*");
            deleteStr = deleteStr.replace("\n -", "\n-");
            deleteStr = deleteStr.replace("\n +", "\n+");
            deleteStr = deleteStr.replace("\n #", "\n#");
            deleteStr = deleteStr.replace("\n# ", "\n#");
            deleteStr = deleteStr.replace("\n## ", "\n##");
            deleteStr = deleteStr.replace("\n### ", "\n###");
            textString = deleteStr.substring(1, deleteStr.length());
        }
        return textString;
    }

    //去除格式标签,例如：** **, __ __, \n>, \n*, \n[, \n#, \n[#...
    public static String removeMarkdownTag(String markdownStr){
        // Works on the normalized text with "\n" prepended so first-line tags match. Bold and
        // underline pairs lose their markers, while empty "****" and "____" stay. Line-start
        // markers are then deleted, and heading marks inside brackets are reduced to "[". The
        // prepended "\n" stays in the result unless the whole text is one bracketed line.
        String tmpStr = formatMarkdownTags(markdownStr);

        tmpStr = "\n" + tmpStr;
        Pattern p = Pattern.compile("(\\*\\*)(.*?)(\\*\\*)");
        Matcher m = p.matcher(tmpStr);
        String deletedStr = new String(tmpStr);
        while(m.find()) {
            int mstart = m.start();
            int mend = m.end();
            // A 4-char match is an empty "****", which is kept.
            if (!((mend - mstart) == 4)) {
                String ss= tmpStr.substring(mstart,mend);
                deletedStr = deletedStr.replace(ss, ss.replace("**", ""));
            }
        }
        Pattern p1 = Pattern.compile("(__)(.*?)(__)");
        Matcher m1 = p1.matcher(deletedStr);
        String deleteLineStr = new String(deletedStr);
        while(m1.find()) {
            int mstart = m1.start();
            int mend = m1.end();
            if (!((mend - mstart) == 4)) {
                String ss= deletedStr.substring(mstart,mend);
                deleteLineStr = deleteLineStr.replace(ss, ss.replace("__", ""));
            }
        }
        deleteLineStr = deleteLineStr.replace("\n>", "\n");
        deleteLineStr = deleteLineStr.replace("\n*", "\n");
        deleteLineStr = deleteLineStr.replace("\n-", "\n")
                .replace("\n+", "\n")
                .replace("\n###", "\n")
                .replace("\n##", "\n")
                .replace("\n#", "\n")
                .replace("\n[###", "\n[")
                .replace("\n[##", "\n[")
                .replace("\n[#", "\n[");
        // A text that is one bracketed block, such as "[abc]", which is "\n[abc]" here, loses its
        // "\n[" and "]" and is trimmed to "abc".
        if(deleteLineStr.startsWith("\n[") && deleteLineStr.endsWith("]")){
            deleteLineStr = deleteLineStr.substring(2, deleteLineStr.length()-1).trim();
        }else if(deleteLineStr.startsWith("\n[") && deleteLineStr.endsWith("]\n")){
            deleteLineStr = deleteLineStr.substring(2, deleteLineStr.length()-2).trim();
        }
        // The remaining bracketed lines lose their brackets, but "\n[]\n" is left alone; the "]\n"
        // replacement applies to the whole string each time a match is found.
        Pattern p2 = Pattern.compile("(\\n\\[)(.*?)(\\]\\n)");
        Matcher m2 = p2.matcher(deleteLineStr);
        while(m2.find()) {
            String  ss= m2.group();
            if (!ss.equals("\n[]\n")) {
                deleteLineStr = deleteLineStr.replace(ss, ss.replace("\n[", "\n")).replace("]\n", "\n");
            }
        }
        return deleteLineStr;
    }

    /**
     * Builds a short plain-text preview by removing image tags of the form <image w=... h=...
     * describe=... name=...>. If only images were present, the localized image_note string is
     * returned instead. Otherwise Markdown is optionally stripped and the text is cut to 50 chars.
     * Null or empty input is returned as is.
     */
    public static String buildWebpageShareContent(String ori, boolean markdown){
        if(!TextUtils.isEmpty(ori)){
            int maxLen = 50;
            String att = "";
            boolean isContainsImage = false;
            Pattern p = Pattern.compile("<image w=.*? h=.*? describe=.*? name=.*?>");
            Matcher m = p.matcher(ori);
            String newContent = new String(ori);
            while(m.find()) {
                if (!isContainsImage) isContainsImage = true;
                int start = m.start();
                int end = m.end();
                att = ori.substring(start, end);
                newContent = newContent.replace(att,"");
            }

            if (isContainsImage && TextUtils.isEmpty(newContent)) {
                ori = NotesApplication.getNotesContext().getResources().getString(R.string.image_note);
            } else {
                if (markdown) {
                    newContent = removeMarkdownTag(newContent);
                }
                // Cuts by UTF-16 units, so a 120-char text keeps its first 50 chars.
                ori = (newContent.length() > maxLen ? newContent.substring(0, maxLen) : newContent);
            }
        }
        return ori;
    }
}
