/*
 * Runs Linkify on a scratch SpannableString and reads its URLSpans back as plain LinkSpec records,
 * so the caller's text is never changed. The records are sorted by start offset. Each one carries
 * the link target, the matched text, and its offsets both as UTF-16 char indices and as code-point
 * counts. Null or empty text gives an empty list.
 */
package com.mitara.notes.utils;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Finds the links that Linkify would make in a text (web, e-mail, phone, as the mask says) and
 * returns them as specs sorted by start instead of spans.
 */
public class NotesLinkify {

    public static class LinkSpec {
        public String url;
        public String content;
        public int start;
        public int end;
        /**
         * Code-point offsets count a surrogate pair as one unit. With one emoji before a link,
         * start is 2 but codePointStart is 1.
         */
        public int codePointStart;
        public int codePointEnd;
    }

    public static ArrayList<LinkSpec> findLinks(String text, int mask) {
        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        if (text == null || text.length() == 0) {
            return links;
        }
        final SpannableString s = new SpannableString(text);
        Linkify.addLinks(s, mask);
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        // Sorting by span start hands callers the links in text order.
        Arrays.sort(spans, new Comparator<URLSpan>() {
            @Override
            public int compare(URLSpan a, URLSpan b) {
                return s.getSpanStart(a) - s.getSpanStart(b);
            }
        });
        for (URLSpan span : spans) {
            LinkSpec spec = new LinkSpec();
            spec.url = span.getURL();
            spec.start = s.getSpanStart(span);
            spec.end = s.getSpanEnd(span);
            spec.content = text.substring(spec.start, spec.end);
            spec.codePointStart = text.codePointCount(0, spec.start);
            spec.codePointEnd = text.codePointCount(0, spec.end);
            links.add(spec);
        }
        return links;
    }
}
