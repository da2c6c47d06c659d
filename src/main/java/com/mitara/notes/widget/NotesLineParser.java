/*
 * Splits note text into display lines that fit a maximum pixel width, measuring each code point
 * with either a normal or a bold Paint. parse first cuts the content at enter characters into
 * NotesLine objects that carry per-code-point widths and bold ranges. Lines within the width are
 * kept whole with their link ranges attached, while wider ones go to cutLongString, which wraps
 * them greedily and moves each break point by character rules and by link ranges. For wrapped
 * pieces, bold and link ranges are rebased to each piece's own offsets. mTmpLines and mLines are
 * reused, so the list returned by parse is cleared and refilled by the next call.
 */
package com.mitara.notes.widget;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.mitara.notes.markdown.BoldSpec;
import com.mitara.notes.utils.CharacterUtils;
import com.mitara.notes.utils.LogTag;
import com.mitara.notes.utils.NStringUtils;
import com.mitara.notes.utils.NotesLinkify;
import com.mitara.notes.utils.NotesLinkify.LinkSpec;

import java.util.ArrayList;
import java.util.List;

public class NotesLineParser {
    private static final boolean DEBUG = false;
    /**
     * Pixel limit for one display line, set by the constructor and compared against summed
     * charWidths in parse and cutLongString.
     */
    private static float MAX_LINE_W = 0f;
    /**
     * Width used for emoji and for code points that need more than one char: the font's full glyph
     * height, so these glyphs are sized as squares.
     */
    private float EMOJI_WIDTH = 0f;
    private Paint mNormalPaint;
    private Paint mBoldPaint;
    /**
     * mTmpLines holds the enter-split lines during one parse call, and mLines holds the result,
     * which is the list parse returns.
     */
    private List<NotesLine> mTmpLines = new ArrayList<NotesLine>();
    private List<NotesLine> mLines = new ArrayList<NotesLine>();

    public NotesLineParser(Paint textPaint, float maxNoteWidth) {
        mNormalPaint = textPaint;
        // The bold paint copies every setting of the normal paint and changes only the typeface,
        // so the two measurements differ only in weight.
        mBoldPaint = new Paint(mNormalPaint);
        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        mBoldPaint.setTypeface(font);
        MAX_LINE_W = maxNoteWidth;
        // ascent() is negative, so descent minus ascent is the full height; for example, descent 8
        // and ascent -30 give 38.
        EMOJI_WIDTH = mNormalPaint.descent() - mNormalPaint.ascent();
    }

    /**
     * Both ends of a spec are inclusive, so a spec of 3..5 matches positions 3, 4 and 5; a null or
     * empty list gives false.
     */
    private boolean isInBoldSpec(ArrayList<BoldSpec> boldSpecs, int pos) {
        boolean result = false;
        if (boldSpecs != null && !boldSpecs.isEmpty()) {
            for (int i = 0; i < boldSpecs.size(); i++) {
                BoldSpec boldSpec = boldSpecs.get(i);
                if (pos >= boldSpec.start && pos <= boldSpec.end) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * tagLen is subtracted from every bold spec, changing the caller's BoldSpec objects in place;
     * for example, tagLen 2 turns 5..9 into 3..7. boldSpecs must be non-null when tagLen is
     * positive, because the for-each loop reads it.
     */
    public List<NotesLine> parse(int tagLen, String content, int linkmask, ArrayList<BoldSpec> boldSpecs) {
        if(tagLen > 0){
            for (BoldSpec boldSpec:boldSpecs){
                boldSpec.start -= tagLen;
                boldSpec.end -= tagLen;
            }
        }
        mTmpLines.clear();
        mLines.clear();
        // Working on code points makes a surrogate pair one position, and i below is a code-point
        // index, which is what isInBoldSpec compares against.
        int[] codePoints = NStringUtils.toCodePoints(content);
        float[] everyPointWs = new float[codePoints.length];
        int headPointer = 0;
        // One-slot buffer reused by getTextWidths, because each call measures a single code point.
        float[] widths = new float[1];
        for (int i = 0, len = codePoints.length; i < len; i++) {
            int currentCodePoint = codePoints[i];
            if (CharacterUtils.codePointCharNumber(currentCodePoint) == 1) {
                if (CharacterUtils.isEmojiCharacter(currentCodePoint)) {
                    everyPointWs[i] = EMOJI_WIDTH;
                } else {
                    if (null != boldSpecs && !boldSpecs.isEmpty() && isInBoldSpec(boldSpecs, i)) {
                        mBoldPaint.getTextWidths(String.valueOf(Character.toChars(currentCodePoint)), widths);
                    } else {
                        mNormalPaint.getTextWidths(String.valueOf(Character.toChars(currentCodePoint)), widths);
                    }
                    everyPointWs[i] = widths[0];
                }
            } else {
                // Code points made of several chars are measured as emoji width
                everyPointWs[i] = EMOJI_WIDTH;
            }
            // A line ends at an enter character, which stays in that line, or at the last code
            // point. For "ab\ncd", line one is indexes 0..2 and line two is 3..4, with headPointer
            // moving to i + 1 after each line.
            if (CharacterUtils.isEnterChar(currentCodePoint) || i == len - 1) {
                NotesLine notesLine = new NotesLine();
                notesLine.mLineCodePointContent = new int[i - headPointer + 1];
                notesLine.charWidths = new float[i - headPointer + 1];
                System.arraycopy(codePoints, headPointer, notesLine.mLineCodePointContent, 0, i - headPointer + 1);
                System.arraycopy(everyPointWs, headPointer, notesLine.charWidths, 0, i - headPointer + 1);
                headPointer = i + 1;
                // Every line gets the full bold list, with offsets still relative to the whole
                // content rather than to the line.
                if(boldSpecs!=null) {
                    notesLine.addAllBoldSpec(boldSpecs);
                }
                mTmpLines.add(notesLine);
            }
        }
        for (int i = 0; i < mTmpLines.size(); i++) {
            if (mTmpLines.get(i).getLineWidth() <= MAX_LINE_W) {
                NotesLine nl = mTmpLines.get(i);
                // Link ranges are found on the line's own text, so their offsets are already
                // line-relative.
                ArrayList<NotesLinkify.LinkSpec> links = NStringUtils.findLinkSpecs(nl.toString(), linkmask);
                for (LinkSpec linkSpec : links) {
                    nl.addLinkSpecs(linkSpec);
                }
                nl.setLongLine(false);
                mLines.add(nl);
            } else {
            	NotesLine nl = mTmpLines.get(i);
                nl.setLongLine(true);
                // Only wrapped pieces get rebased bold ranges here; a line that fits keeps the
                // list added in the first pass.
                List<NotesLine> lines = cutLongString(nl, linkmask);
                cutLongBoldSpec(lines,boldSpecs);
                mLines.addAll(lines);
            }
        }

        mTmpLines.clear();
        return mLines;
    }

    /**
     * Greedily adds code-point widths until the total passes MAX_LINE_W, then ends a piece on the
     * code point before, moved by shouldAdjustBreakLine/getTailPointer or else by the link rule.
     */
    private List<NotesLine> cutLongString(NotesLine longNotesLine, int mask) {
        String lineStr = longNotesLine.toString();
        List<NotesLine> shortNotesLines = new ArrayList<NotesLine>();
        // Link offsets from findLinkSpecs are String char offsets; codePointStart and codePointEnd
        // convert them to code-point indexes so they can be compared with i below.
        ArrayList<LinkSpec> links = NStringUtils.findLinkSpecs(lineStr, mask);
        for (LinkSpec linkSpec : links) {
            linkSpec.content = lineStr.substring(linkSpec.start, linkSpec.start);
            linkSpec.codePointStart = Character.codePointCount(lineStr, 0, linkSpec.start);
            linkSpec.codePointEnd = linkSpec.codePointStart
                    + Character.codePointCount(lineStr, linkSpec.start, linkSpec.end);
        }
        float[] charWidths = longNotesLine.charWidths;
        int[] allCodePoints = longNotesLine.mLineCodePointContent;
        float lineWidth = 0f;
        int headPointer = 0;
        // First code-point index of the piece being built, or -1 between pieces.
        int flagLineFirst = -1;
        for (int i = 0, allCLen = allCodePoints.length; i < allCLen; i++) {
            if (flagLineFirst == -1) {
                flagLineFirst = i;
            }
            lineWidth += charWidths[i];
            // With a limit of 100 and widths 40, 40, 40, the total reaches 120 at i = 2, so the
            // width drops back to 80 and i becomes 1. The piece is 0..1, and the loop's i++ starts
            // the next piece at 2.
            if (lineWidth > MAX_LINE_W || i == allCLen - 1) {
                if (lineWidth > MAX_LINE_W) {
                    lineWidth = lineWidth - charWidths[i];
                    i--;
                }
                NotesLine shortLine = new NotesLine();
                shortLine.setLongLine(true);
                // Character rules are checked first, and the link rule is used only when none of
                // them applies, so at most one adjustment moves a break.
                if (shouldAdjustBreakLine(allCodePoints, i)) {
                    int tailPointer = getTailPointer(allCodePoints, headPointer, i);
                    // A positive count means the break moved left, dropping those code points to
                    // the next piece; a negative count means it moved right, pulling code points
                    // into this piece.
                    int count = i - tailPointer;
                    if (count > 0) {
                        for (int j = 0; j < count; j++) {
                            lineWidth = lineWidth - charWidths[i - j];
                        }
                    } else if (count < 0) {
                        count = -count;
                        for (int j = 0; j < count; j++) {
                            lineWidth = lineWidth + charWidths[i + j + 1];
                        }
                    }
                    i = tailPointer;
                } else if (shouldAdjustBreakLineForLinks(links, flagLineFirst, i)) {
                    int tailPointer = getTailPointerForLinks(links, flagLineFirst, i);
                    int count = i - tailPointer;
                    for (int j = 0; j < count; j++) {
                        lineWidth = lineWidth - charWidths[i - j];
                    }
                    i = tailPointer;
                }
                shortLine.mLineCodePointContent = new int[i - headPointer + 1];
                shortLine.charWidths = new float[i - headPointer + 1];
                System.arraycopy(allCodePoints, headPointer, shortLine.mLineCodePointContent, 0, i - headPointer + 1);
                System.arraycopy(charWidths, headPointer, shortLine.charWidths, 0, i - headPointer + 1);
                headPointer = i + 1;
                // Called before shortLine is added, so the earlier pieces in shortNotesLines sum
                // to this piece's start offset.
                addAudoLinkSpan(shortNotesLines, links, shortLine);
                shortNotesLines.add(shortLine);
                lineWidth = 0f;
                flagLineFirst = -1;
            }
        }
        return shortNotesLines;
    }

    /**
     * True when i lies in a link, both ends inclusive, that starts after flagLineFirst; a link
     * starting at or before the piece's first code point does not qualify.
     */
    private boolean shouldAdjustBreakLineForLinks(ArrayList<LinkSpec> links, int flagLineFirst, int i) {
        boolean needsAdjust = false;
        for (LinkSpec ls : links) {
            if (i <= ls.codePointEnd && i >= ls.codePointStart && flagLineFirst < ls.codePointStart) {
                needsAdjust = true;
                break;
            }
        }
        return needsAdjust;
    }

    /**
     * Returns the index just before the first matching link, or i unchanged; for example, a link
     * at 12..20 with i = 15 and flagLineFirst 5 gives 11.
     */
    private int getTailPointerForLinks(ArrayList<LinkSpec> links, int flagLineFirst, int i) {
        for (LinkSpec ls : links) {
            if (i <= ls.codePointEnd && i >= ls.codePointStart && flagLineFirst < ls.codePointStart) {
                i = ls.codePointStart - 1;
                break;
            }
        }
        return i;
    }

    /**
     * Keeps temp..sumLen as each piece's char range in the long line and adds a piece-relative
     * copy of every overlapping bold spec. With two 10-char pieces and a spec of 6..14, the first
     * piece gets 6..10 from the first case and the second gets 0..4 from the last case.
     */
    private void cutLongBoldSpec(List<NotesLine> shortNotesLines, ArrayList<BoldSpec> boldSpecs) {
        if (null != boldSpecs && !boldSpecs.isEmpty()) {
            int sumLen = 0;
            int temp = 0;
            for (NotesLine oneLine:shortNotesLines) {
                sumLen += oneLine.toString().length();
                for (BoldSpec boldSpec:boldSpecs) {
                    if (sumLen >= boldSpec.start && temp < boldSpec.end) {
                        BoldSpec newBoldSpec = new BoldSpec();
                        if (temp < boldSpec.start && sumLen >= boldSpec.start
                                && sumLen <= boldSpec.end) {
                            newBoldSpec.start = boldSpec.start - temp;
                            newBoldSpec.end = sumLen - temp;
                            oneLine.addBoldSpec(newBoldSpec);
                        } else if (temp < boldSpec.start && sumLen >= boldSpec.end) {
                            newBoldSpec.start = boldSpec.start - temp;
                            newBoldSpec.end = boldSpec.end - temp;
                            oneLine.addBoldSpec(newBoldSpec);
                        } else if (temp >= boldSpec.start && temp <= boldSpec.end && sumLen <= boldSpec.end) {
                            newBoldSpec.start = 0;
                            newBoldSpec.end = sumLen - temp;
                            oneLine.addBoldSpec(newBoldSpec);
                        } else if (temp >= boldSpec.start && temp <= boldSpec.end && sumLen >= boldSpec.end) {
                            newBoldSpec.start = 0;
                            newBoldSpec.end = boldSpec.end - temp;
                            oneLine.addBoldSpec(newBoldSpec);
                        }
                    }
                }
                // The next piece's range starts where this one ended.
                temp = sumLen;
            }
        }
    }

    /**
     * This piece's char range is from the sum of earlier pieces' counts to that sum plus its own
     * count. With earlier pieces at 30 chars and this one at 20, the range is 30..50, so a link at
     * 45..60 becomes 15..20. A next piece of 50..70 then matches the fourth case and gets 0..10.
     */
    private void addAudoLinkSpan(List<NotesLine> shortNotesLines, ArrayList<LinkSpec> linkSpecs, NotesLine shortLine) {
        int lineCharCount = shortLine.getLineCharCount();
        int currentStart = 0;
        for (NotesLine nl : shortNotesLines) {
            currentStart += nl.getLineCharCount();
        }
        int currentEnd = currentStart + lineCharCount;
        for (LinkSpec lSpec : linkSpecs) {
            LinkSpec newLS = new LinkSpec();
            newLS.content = lSpec.content;
            newLS.url = lSpec.url;
            if (currentStart <= lSpec.start && currentEnd > lSpec.start && currentEnd <= lSpec.end) {
                newLS.start = lSpec.start - currentStart;
                newLS.end = lineCharCount;
            } else if (currentStart >= lSpec.start && currentEnd > lSpec.start && currentEnd <= lSpec.end) {
                newLS.start = 0;
                newLS.end = lineCharCount;
            } else if (currentStart <= lSpec.start && currentEnd >= lSpec.end) {
                newLS.start = lSpec.start - currentStart;
                newLS.end = lSpec.end - currentStart;
            } else if (currentStart >= lSpec.start && currentStart < lSpec.end && currentEnd >= lSpec.end) {
                newLS.start = 0;
                newLS.end = lSpec.end - currentStart;
            }
            LogTag.d("drawLongLineLinks_", "url:" + newLS.url + "    start:" + newLS.start + "    end:" + newLS.end);
            shortLine.addLinkSpecs(newLS);
        }
    }

    /**
     * The last code point never needs adjusting. The rules, checked in order, cover a Tibetan code
     * point that fails isContainsTibet, a next code point that cannot start a line, English
     * letters or digits on both sides, start punctuation at the break or end punctuation after it,
     * and '@' followed by a letter or digit.
     */
    private boolean shouldAdjustBreakLine(int[] codePoints, int which) {
        boolean needsAdjust = false;
        if (which != codePoints.length - 1) {
            if (CharacterUtils.isTibetan(codePoints[which]) && !CharacterUtils.isContainsTibet(codePoints[which])) {
                LogTag.d("shouldAdjustBreakLine: Tibet Need adjust");
                needsAdjust = true;
            } else if (CharacterUtils.isNotLineStart(codePoints[which + 1])) {
                needsAdjust = true;
            } else if (CharacterUtils.isEngLetterOrDigit(codePoints[which])
                    && CharacterUtils.isEngLetterOrDigit(codePoints[which + 1])) {
                needsAdjust = true;
            } else if (CharacterUtils.isStartPun(codePoints[which]) || CharacterUtils.isEndPun(codePoints[which + 1])) {
                needsAdjust = true;
            } else if (codePoints[which] == "@".codePointAt(0) && CharacterUtils.isEngLetterOrDigit(codePoints[which + 1])) {
                needsAdjust = true;
            }
        }
        return needsAdjust;
    }

    /**
     * Returns the adjusted last index of the piece. Start punctuation and '@' before an
     * isEnglishLatter letter move the break one place left. A code point that cannot start a line,
     * or end punctuation, moves it right, taking in a second end punctuation if one follows. The
     * Tibetan and letter-or-digit cases scan back toward headPointer (excluding it) and leave the
     * index unchanged when nothing matches.
     */
    private int getTailPointer(int[] allCodePoints, int headPointer, int currentPointer) {
        LogTag.d("getTailPointer", "start");
        if (currentPointer != allCodePoints.length - 1) {
            int tailPointer = currentPointer;
            if (CharacterUtils.isTibetan(allCodePoints[currentPointer])
                    && !CharacterUtils.isContainsTibet(allCodePoints[currentPointer])) {
                LogTag.d("shouldAdjustBreakLine: Tibet Need adjust");
                for (int tail = currentPointer; tail > headPointer; tail--) {
                    if (CharacterUtils.isContainsTibet(allCodePoints[tail])) {
                        LogTag.d("TAG_getTailPointer: ", String.valueOf(Character.toChars(allCodePoints[tail])));
                        currentPointer = tail;
                        break;
                    }
                }
            } else if (CharacterUtils.isNotLineStart(allCodePoints[currentPointer + 1])) {
                tailPointer = currentPointer + 1;
                currentPointer = tailPointer;
            } else if (CharacterUtils.isStartPun(allCodePoints[currentPointer])) {
                tailPointer = currentPointer - 1;
                currentPointer = tailPointer;
            } else if (CharacterUtils.isEndPun(allCodePoints[currentPointer + 1])) {
                LogTag.d("getTailPointer", "CharacterUtils.isEndPun");
                tailPointer = currentPointer + 1;
                // Bounds check, since currentPointer + 2 can lie past the last code point.
                if (currentPointer + 2 < allCodePoints.length
                        && CharacterUtils.isEndPun(allCodePoints[currentPointer + 2])) {
                    tailPointer += 1;
                }
                currentPointer = tailPointer;
            } else if (allCodePoints[currentPointer] == "@".codePointAt(0)
                    && CharacterUtils.isEnglishLatter(allCodePoints[currentPointer + 1])) {
                tailPointer = currentPointer - 1;
                currentPointer = tailPointer;
            } else if (CharacterUtils.isEngLetterOrDigit(allCodePoints[currentPointer])
                    && CharacterUtils.isEngLetterOrDigit(allCodePoints[currentPointer + 1])) {
                for (int tail = currentPointer; tail > headPointer; tail--) {
                    if (CharacterUtils.isBreakLinePun(allCodePoints[tail])) {
                        LogTag.d("TAG_getTailPointer: ", String.valueOf(Character.toChars(allCodePoints[tail])));
                        currentPointer = tail;
                        break;
                    }
                }
            } else {
                // No rule matched: fall back to the initial tail pointer
                currentPointer = tailPointer;
            }
        }
        return currentPointer;
    }
}
