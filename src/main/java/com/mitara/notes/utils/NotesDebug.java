/*
 * Logging wrapper gated on DEBUG, which is read once from the ro.debuggable system property when
 * the class loads. d, e and log print only when that property is "1", while error always logs.
 * TimeLogger collects timestamped splits through addSplit, and dumpLog prints the gaps between
 * consecutive splits and then clears the list.
 */
package com.mitara.notes.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import junit.framework.Assert;

public class NotesDebug {
    /**
     * Passes "0" as the default, so DEBUG is true only when the property reads exactly "1".
     */
    public static final boolean DEBUG = "1".equals(SysProp.get("ro.debuggable", "0"));

    private final static String TAG = "NotesDebug";

    public static void d(String msg) {
        if (DEBUG) {
            Log.d(TAG,msg);
        }
    }

    public static void d(String msg, Throwable tr) {
        if (DEBUG) {
            Log.d(TAG,msg, tr);
        }
    }

    /**
     * Goes through JUnit's Assert, so a true condition throws an AssertionFailedError that carries
     * message, whatever DEBUG is.
     */
    public static void ThrowExceptionIfTrue(boolean condition, String message) {
        Assert.assertEquals(message, false,condition);
    }

    public static void log(String msg) {
        if (DEBUG) {
            Log.v(TAG, msg);
        }
    }
    public static void log(String msg,Exception exe) {
        if (DEBUG) {
            Log.v(TAG, msg,exe);
        }
    }
    public static void log(String tag,String msg) {
        if (DEBUG) {
            Log.v(tag, msg);
        }

    }

    public static void log(String tag,String msg,Exception exe) {
        if (DEBUG) {
            Log.v(tag, msg,exe);
        }

    }


    public static void e(String msg) {
        if (DEBUG) {
            Log.e(TAG,msg);
        }
    }

    public static void error(String errorMsg){
        Log.e(TAG, errorMsg);
    }

    public static void error(String errorMsg, Throwable tr) {
        Log.e(TAG,errorMsg, tr);
    }

    /**
     * A process-wide logger; callers add splits and dump them through this one list.
     */
    public static TimeLogger sTimeLogger = new TimeLogger("NotesDebug_TimeLogger");

    public static class TimeLogger {
        private ArrayList<Split> splits = new ArrayList<Split>();
        private String TAG;

        public TimeLogger(String TAG) {
            this.TAG = TAG;
        }

        public void addSplit(String action) {
            if (!DEBUG) return;
            splits.add(new Split(action));
        }
        /**
         * For n splits it prints a header with the first action, then n-1 lines of "Δms -->
         * action", each measured from the previous split. For example, splits at 100 and 130 ms
         * print "30ms --> second". An empty list prints nothing, and the list is cleared
         * afterwards.
         */
        public void dumpLog(){
            if (!DEBUG) return;
            int len = splits.size();

            for (int i = 0; i < len; i++) {
                if (i==0) {
                    d(TAG+"       TimeLoggerEnd");
                    d(TAG + "----------         "+splits.get(0).getAction());
                }
                if (i>0){
                    Split before = splits.get(i-1);
                    Split next = splits.get(i);
                    d(TAG+"----------    "+((next.getTime()-before.getTime()))+"ms  --> "+ next.getAction());
                }

                if (i==len-1) {
                    d(TAG+"       TimeLoggerEnd");
                }

            }
            splits.clear();
        }
    }

    /**
     * Records SystemClock.uptimeMillis when it is created, which does not count time in deep
     * sleep.
     */
    static class Split {
        private long time = 0;
        private String action;

        public Split(String action) {
            this.action = action;
            time =  SystemClock.uptimeMillis();
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }
    }

}
