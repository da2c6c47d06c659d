/*
 * Turns a whole note string into one MarkdownLine per text line. parse first normalizes markers
 * with formatMarkdownTags, then splits on newlines while keeping empty lines, including a trailing
 * one. It puts a newline back at the end of each piece, builds ComplexStrings from the pieces, and
 * creates a MarkdownLine for each one with the same sizes, color and title flag.
 */
package com.mitara.notes.markdown;

import android.text.TextUtils;

import com.mitara.notes.utils.NStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkdownLineParser {

    public static final boolean DEBUG = false;

    public List<MarkdownLine> parse(String s, float maxWidth,float textSize, int textColor,
                                    float mdTitleBigSize, float mdTitleMiddleSize, float mdTitleSmallSize,
                                    float listMarginLeft, float quoteContentMarginLeft, int mdTitleFlag) {
        List<MarkdownLine> markdownLines = new ArrayList<MarkdownLine>();
        // A null string comes back from formatMarkdownTags unchanged and then throws
        // NullPointerException at endsWith. An empty string yields the single line "\n".
        s = formatMarkdownTags(s);
        String[] lines;
        // split drops trailing empty strings, so a space is appended and then blanked; for
        // example, "a\n" becomes ["a", ""].
        if (s.endsWith("\n")) {
            lines = (s + " ").split("\n");
            lines[lines.length - 1] = "";
        } else {
            lines = s.split("\n");
        }
        for (int i = 0 ; i < lines.length; i++) {
            // Each line gets its newline back, so "a\n" ends as "a\n" and "\n".
            lines[i] = lines[i] + "\n";
        }
        ComplexString[]  scStrings = NStringUtils.buildComplexStrings(lines);
        for (ComplexString cs : scStrings) {
            MarkdownLine l = new MarkdownLine(cs, maxWidth, textSize, textColor,
                    mdTitleBigSize, mdTitleMiddleSize, mdTitleSmallSize,
                    listMarginLeft, quoteContentMarginLeft, mdTitleFlag);
            markdownLines.add(l);
        }
        return markdownLines;
    }

    private String formatMarkdownTags(String textString) {
        if (!TextUtils.isEmpty(textString)) {
            // The leading newline lets the line-start patterns match the first line as well; it is
            // removed again at the end.
            String tmpTextString = "\n" + textString;
            /*
            * center bold
            * */
            Pattern pattern = Pattern.compile("(\n)(\\*\\*\\[)(.*?)(\\]\\*\\*)");
            // Dot does not cross newlines, so each match stays within one line. Every rewrite only
            // reorders characters and keeps the length, so positions found on the pre-loop string
            // still line up.
            Matcher matcher = pattern.matcher(tmpTextString);
            while(matcher.find()) {
                int mstart =   matcher.start();
                int mend =   matcher.end();
                String tempCenter = tmpTextString.substring(mstart, mend);
                int len = tempCenter.length();
                // A match of length 7 is the markers alone ("\n**[" plus "]**") with empty
                // content, and it is left as is.
                if (len != 7) {
                    String subStrin = tempCenter.substring(4, tempCenter.length() - 3);
                    if (!subStrin.contains("**")) {
                        String centerBold = "\n" + "[**" + subStrin +"**]";
                        // replace rewrites every identical occurrence in the text, not only this
                        // match.
                        tmpTextString = tmpTextString.replace(tempCenter, centerBold);
                    }
                }

            }
            /*
            * this string '__TEST__' will be replaced by '**TEST**'
            * */
            Pattern anotherBoldPattern = Pattern.compile("(__)(.*?)(__)");
            // Replacing two underscores with two asterisks on each side keeps the length, so the
            // matcher's offsets stay valid.
            Matcher anotherMatcher = anotherBoldPattern.matcher(tmpTextString);
            while (anotherMatcher.find()) {
                int mstart =   anotherMatcher.start();
                int mend =   anotherMatcher.end();
                // A span of 4 is "____" with nothing inside, and it is skipped.
                if ((mend - mstart) != 4) {
                    String toReplace = tmpTextString.substring(mstart, mend);
                    int len = toReplace.length();
                    String replace = "**" + toReplace.substring(2, len - 2) + "**";
                    tmpTextString = tmpTextString.replace(toReplace, replace);
                }
            }
            // drop a single space around the markers at the start of each line
            final String format = tmpTextString.replace("\n> ", "\n>")
                    .replace("\n >", "\n>")
                    .replace("\n [", "\n[")
                    .replace("\n *", "\n*")
                    .replace("\n -", "\n-")
                    .replace("\n +", "\n+")
                    .replace("\n #", "\n#");
            // Drops the newline that was added at the start.
            textString = format.substring(1, format.length());

        }
        return textString;
    }


}
