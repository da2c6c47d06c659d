/*
 * Colors every literal occurrence of one or more search strings in a fixed text by attaching
 * ForegroundColorSpans to a SpannableStringBuilder made from that text. buildSpans returns this so
 * calls chain, each adding spans to the same builder and recording them in a list, and build then
 * returns that builder. setColorSpans runs the same search but writes to a builder the caller
 * supplies, so that builder's text must share offsets with the constructor string.
 */
package com.mitara.notes.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * thread not safe !
 */
public class HighLightBuilder {
    private String mWholeStr; //原始字符串
    private SpannableStringBuilder mSpannableStringBuilder; //变换后的字符串
    private ArrayList<ColorSpan> mColorSpans = new ArrayList<ColorSpan>(); //设置span的集合

    //Color Span
    public class ColorSpan {
        public final static int FRONT = 0;
        public final static int BACKGROUND = 0;
        public final static int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

        public Object mStyle; //只容纳了前景色的修改
        public ColorSpan(int color) {
            mStyle = new ForegroundColorSpan(color);
        }
    }

    /**
     * Constructors
     */
    public HighLightBuilder(String string) {
        mWholeStr = string;
        //initial SpannableString
        mSpannableStringBuilder = new SpannableStringBuilder(mWholeStr);
    }

    /**
     * 保存所要高亮文字的 色彩Span Object
     * 支持同时高亮多个不同的文字
     */
    public HighLightBuilder buildSpans(String hl, int color) {
        //正则表达式中含有一些特殊字符，比如括号，点等，如果不经处理,会导致异常错误  java.util.regex.PatternSyntaxException
        if (mWholeStr.contains(hl)) {
            // Pattern.quote makes hl match literally: "a.b" in "a.b axb a.b" yields spans [0,3)
            // and [8,11) but not "axb". find() returns non-overlapping matches left to right, so
            // "aa" in "aaa" colors only [0,2).
            Pattern p = Pattern.compile(Pattern.quote(hl));
            Matcher m = p.matcher(mWholeStr);
            while (m.find()) {
                // Each match gets a fresh span because setting a span object that is already
                // attached just moves it to the new range.
                ColorSpan colorSpan = new ColorSpan(color);
                mSpannableStringBuilder.setSpan(colorSpan.mStyle, m.start(),
                                                m.end(), ColorSpan.flags);
                // Only this method records spans; setColorSpans leaves this list unchanged.
                mColorSpans.add(colorSpan);
            }
        }
        return this;
    }

    /**
     * 保存所要高亮文字的 色彩Span Object
     * 支持同时高亮多个不同的文字
     */
    public void setColorSpans(SpannableStringBuilder builder, String hl, int color) {
        //正则表达式中含有一些特殊字符，比如括号，点等，如果不经处理,会导致异常错误  java.util.regex.PatternSyntaxException
        if (mWholeStr.contains(hl)) {
            // Offsets come from mWholeStr, not from builder, so if builder's text differs the
            // colors land on other characters, and an end past builder's length makes setSpan
            // throw.
            Pattern p = Pattern.compile(Pattern.quote(hl));
            Matcher m = p.matcher(mWholeStr);
            while (m.find()) {
                ColorSpan colorSpan = new ColorSpan(color);
                builder.setSpan(colorSpan.mStyle, m.start(),
                                m.end(), ColorSpan.flags);
            }
        }
    }

    /**
     * build span
     */
    public SpannableStringBuilder build() {
        // Returns the live builder, not a copy, so later buildSpans calls still change what a
        // caller already holds.
        return (mSpannableStringBuilder != null) ? mSpannableStringBuilder : null;
    }

    public ArrayList<ColorSpan> getColorSpans() {
        // The internal list itself is returned, so a caller's changes alter this builder's record.
        return mColorSpans;
    }
}
