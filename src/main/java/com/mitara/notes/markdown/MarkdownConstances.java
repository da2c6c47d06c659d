/*
 * Defines the marker strings of a Markdown-like note syntax (headings, lists, quotes, bold and
 * bracketed centring) and the MarkdownTag enum that pairs markers with lengths to strip. Tags
 * built with a string carry the literal marker to match. Tags built with two ints carry only the
 * number of characters to cut from the front and back of a matched span, and a few tags carry a
 * marker and a front length. Most strings are private and reach callers only through the enum; the
 * list head and the two quoted-bold openers are public.
 */
package com.mitara.notes.markdown;

public class MarkdownConstances {

    // list
    private static final String LIST_A = "* ";
    /**
     * With LIST_A these form the three bullet markers, each a symbol plus a space, so two
     * characters long.
     */
    private static final String LIST_B = "+ ";
    private static final String LIST_C = "- ";
    /**
     * Public bullet text that no MarkdownTag refers to.
     */
    public static final String MD_LIST_HEAD = "● ";

    // title
    private static final String S_TITLE = "### ";
    /**
     * The _TRIM forms drop the trailing space, giving lengths 3, 2 and 1 instead of 4, 3 and 2.
     */
    private static final String S_TITLE_TRIM = "###";
    private static final String M_TITLE = "## ";
    private static final String M_TITLE_TRIM = "##";
    private static final String B_TITLE = "# ";
    private static final String B_TITLE_TRIM = "#";

    /**
     * Heading markers followed by an opening bracket; here the _TRIM versions are the ones with a
     * space before the bracket, so "###[" is 4 characters and "### [" is 5.
     */
    private static final String CENTER_SMALL_TITLE_START = "###[";
    private static final String CENTER_SMALL_TITLE_START_TRIM = "### [";
    private static final String CENTER_MID_TITLE_START = "##[";
    private static final String CENTER_MID_TITLE_START_TRIM = "## [";
    private static final String CENTER_BIG_TITLE_START = "#[";
    private static final String CENTER_BIG_TITLE_START_TRIM = "# [";
    // center title start and end
    private static final String C_S_TITLE_E = "]\n";
    private static final String C_S_TITLE_S = "[### ";
    private static final String C_S_TITLE_S_TRIM = "[###";
    private static final String C_M_TITLE_E = "]\n";
    private static final String C_M_TITLE_S = "[## ";
    private static final String C_M_TITLE_S_TRIM = "[##";
    private static final String C_B_TITLE_E = "]\n";
    private static final String C_B_TITLE_S = "[# ";
    private static final String C_B_TITLE_S_TRIM = "[#";

    // format
    private static final String QUOTE = ">";
    /**
     * Quoted bold opener with and without the space after the >.
     */
    public static final String QUOTE_BOLD_C_START = "> **";
    public static final String QUOTE_BOLD_C_START_TRIM = ">**";
    /**
     * Quote list markers without a space are 2 characters; the spaced forms below are 3.
     */
    private static final String QUOTE_LIST_A = ">*";
    private static final String QUOTE_LIST_B = ">-";
    private static final String QUOTE_LIST_C= ">+";
    private static final String QUOTE_LIST_A_A = "> *";
    private static final String QUOTE_LIST_B_A = "> -";
    private static final String QUOTE_LIST_C_A= "> +";

    private static final String RIGHT = ">>";
    private static final String BLOAD_A = "**";
    private static final String CENTER_S = "[";
    private static final String CENTER_E = "]\n";
    /**
     * Bold-wrapped brackets, 3 characters on each side.
     */
    private static final String CENTER_BOLD_LEFT = "**[";
    private static final String CENTER_BOLD_RIGHT = "]**";

    /**
     * sLen and eLen are character counts to remove from the start and end of a matched span;
     * tagStrVal is the literal marker, or null for tags built only from lengths.
     */
    public enum MarkdownTag {
        // title
        smallTitle(S_TITLE, S_TITLE.length()), middleTitle(M_TITLE, M_TITLE.length()), bigTitle(B_TITLE,
                B_TITLE.length()),
        /**
         * For example, smallTitleTrim takes "###".length(), so sLen is 3 and eLen stays 0.
         */
        smallTitleTrim(S_TITLE_TRIM, S_TITLE_TRIM.length()), middleTitleTrim(M_TITLE_TRIM, M_TITLE_TRIM.length()), bigTitleTrim(
                B_TITLE_TRIM, B_TITLE_TRIM.length()), 
        // title center footer
        centerSmallTitle(C_S_TITLE_S.length(), C_S_TITLE_E.length()), centerSmallTitleS(C_S_TITLE_S), centerSmallTitleE(C_S_TITLE_E), centerSmallTitleTrim(
        		C_S_TITLE_S_TRIM.length(), C_S_TITLE_E.length()),
        /**
         * The S and E variants hold only a string, so both lengths stay 0.
         */
        centerSmallTitleSTrim(C_S_TITLE_S_TRIM), centerSmallTitleETrim(C_S_TITLE_E),
        /**
         * headCenterSmall gives sLen 4 from "###[" and eLen 2; headCenterSmallTrim gives sLen 5
         * from "### [".
         */
        headCenterSmall(CENTER_SMALL_TITLE_START.length(), C_M_TITLE_E.length()), headCenterSmallS(
                CENTER_SMALL_TITLE_START), headCenterSmallE(C_M_TITLE_E), headCenterSmallTrim(
                CENTER_SMALL_TITLE_START_TRIM.length(), C_M_TITLE_E.length()), headCenterSmallTrimS(
                CENTER_SMALL_TITLE_START_TRIM), headCenterSmallTrimE(C_M_TITLE_E), 
        /**
         * centerMiddleTitle gives sLen 4 from "[## " and eLen 2; its Trim form gives 3.
         */
        centerMiddleTitle(C_M_TITLE_S.length(), C_M_TITLE_E.length()), centerMiddleTitleS(C_M_TITLE_S), centerMiddleTitleE(C_M_TITLE_E), centerMiddleTitleTrim(
                C_M_TITLE_S_TRIM.length(), C_M_TITLE_E.length()),
        centerMiddleTitleSTrim(C_M_TITLE_S_TRIM), centerMiddleTitleETrim(C_M_TITLE_E),
        headCenterMiddle(CENTER_MID_TITLE_START.length(), C_B_TITLE_E.length()), headCenterMiddleS(
                CENTER_MID_TITLE_START), headCenterMiddleE(C_B_TITLE_E), headCenterMiddleTrim(
                CENTER_MID_TITLE_START_TRIM.length(), C_M_TITLE_E.length()), headCenterMiddleTrimS(
                CENTER_MID_TITLE_START_TRIM), headCenterMiddleTrimE(C_B_TITLE_E), 
        /**
         * centerBigTitle gives sLen 3 from "[# " and eLen 2.
         */
        centerBigTitle(C_B_TITLE_S.length(), C_B_TITLE_E.length()), centerBigTitleS(C_B_TITLE_S), centerBigTitleE(C_B_TITLE_E), centerBigTitleTrim(
                C_B_TITLE_S_TRIM.length(), C_B_TITLE_E.length()),
        centerBigTitleSTrim(C_B_TITLE_S_TRIM), centerBigTitleETrim(C_B_TITLE_E),
        headCenterBig(CENTER_BIG_TITLE_START.length(), C_S_TITLE_E.length()), headCenterBigS(
                CENTER_BIG_TITLE_START), headCenterBigE(C_S_TITLE_E), headCenterBigTrim(
                CENTER_BIG_TITLE_START_TRIM.length(), C_M_TITLE_E.length()), headCenterBigTrimS(
                CENTER_BIG_TITLE_START_TRIM), headCenterBigTrimE(C_S_TITLE_E), 
        /**
         * centerBold strips 3 characters from each end, from "**[" and "]**".
         */
        centerBold(CENTER_BOLD_LEFT.length(), CENTER_BOLD_RIGHT.length()), centerBoldStart(
                CENTER_BOLD_LEFT), centerBoldEnd(CENTER_BOLD_RIGHT), 
        /**
         * list is built from lengths only, so tagStrVal is null, sLen is 2 and eLen is 0.
         * numberList uses the no-arg constructor: a null string and zero lengths.
         */
        list(LIST_A.length(), 0), listA(LIST_A), listB(LIST_B), listC(LIST_C), numberList, 
        /**
         * blod strips 2 from each end, center 1 and 2, quote 1 at the front, quoteList 2 and
         * quoteListSpace 3. noMarkdown carries nothing.
         */
        blod(BLOAD_A.length(), BLOAD_A.length()), blodA(BLOAD_A), center(CENTER_S.length(), CENTER_E.length()), centerS(
                CENTER_S), centerE(CENTER_E), quote(QUOTE, QUOTE.length()), quoteList(QUOTE_LIST_A.length(), 0), quoteListA(
                        QUOTE_LIST_A), quoteListB(QUOTE_LIST_B), quoteListC(QUOTE_LIST_C), quoteListSpace(QUOTE_LIST_A_A.length(), 0), quoteListAA(
                                QUOTE_LIST_A_A), quoteListBB(QUOTE_LIST_B_A), quoteListCC(QUOTE_LIST_C_A), noMarkdown();

        /**
         * Leaves tagStrVal null and both lengths 0.
         */
        private MarkdownTag() {
        }

        /**
         * Sets the marker and the front length; eLen stays 0.
         */
        private MarkdownTag(String val, int len) {
            tagStrVal = val;
            sLen = len;
        }

        private MarkdownTag(String val) {
            tagStrVal = val;
        }

        /**
         * Lengths only; tagStrVal stays null, so reading it on these tags yields null.
         */
        private MarkdownTag(int s, int e) {
            sLen = s;
            eLen = e;
        }

        /**
         * Public and mutable on shared enum constants, so an assignment changes the tag for every
         * user in the program.
         */
        public String tagStrVal;
        /**
         * Field initializers run before the constructor body, so these zero defaults never undo a
         * length a constructor assigns.
         */
        public int sLen = 0;
        public int eLen = 0;
    }

}
