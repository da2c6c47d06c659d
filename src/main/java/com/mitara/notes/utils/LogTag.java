/*
 * Static logging over android.util.Log under one tag: i, d and w write only when NotesDebug.DEBUG
 * is true, while e always writes. Each message passes through logFormat, which turns String[]
 * arguments into bracketed lists, applies String.format and prefixes the calling thread's id and
 * name. startTime and durationTime work as a pair to time a section of code.
 */
package com.mitara.notes.utils;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

public class LogTag {
    public static final String TAG = "Notes";
    public static final boolean ALLOW_DUMP_IN_LOGS = false;
    private static final boolean DEBUG = NotesDebug.DEBUG;

    /**
     * Example: {"a","b"} gives "[a, b]" and an empty array gives "[]"; the loop stops one element
     * short so no trailing comma is written.
     */
    private static String prettyArray(String[] strings) {

        String result = "";
        if (strings.length == 0) {
            result = "[]";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (int i = 0; i < strings.length - 1; i++) {
                sb.append(strings[i]).append(", ");
            }
            sb.append(strings[strings.length - 1]).append("]");
            result = sb.toString();
        }

        return result;
    }

    private static String logFormat(String logString, Object... args) {
        String log = logString;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String[]) {
                // Entries are replaced in place, so an Object[] passed explicitly as args is
                // changed for the caller too.
                args[i] = prettyArray((String[]) args[i]);
            }
        }
        try {
            log = String.format(logString, args);
        } catch (Exception e) {
            Log.e(TAG, "Log exception", e);
        }
        // Example: on a thread with id 1 named main this yields "[1,main] text".
        log = "[" + Thread.currentThread().getId() + "," + Thread.currentThread().getName()
                + "] " + log;
        return log;
    }


    public static void i(String logString, Object... args) {
        if (LogTag.DEBUG) {
            Log.i(TAG, logFormat(logString, args));
        }
    }

    public static void d(String logString, Object... args) {
        if (LogTag.DEBUG) {
            // Debug lines use the tag "NotesT" rather than "Notes".
            Log.d(TAG + "T", logFormat(logString, args));
        }
    }

    public static void w(String logString, Object... args) {
        if (LogTag.DEBUG) {
            Log.w(TAG, logFormat(logString, args));
        }
    }

    public static void e(String logString, Object... args) {
        // Not gated by DEBUG, so errors are written in every build.
        Log.e(TAG, logFormat(logString, args));
    }

    public static void dumpInternalTables(final Context context) {
        if (LogTag.ALLOW_DUMP_IN_LOGS) {
            Thread t = new Thread(new Runnable() {@Override public void run() {
                }
            });
            t.start();
        }
    }

    public static void trace() {
        // A new Exception captures the current stack without being thrown; its first entry is
        // trace itself. Output goes through i, so nothing appears unless DEBUG is set.
        Exception ex = new Exception();
        StackTraceElement[] st = ex.getStackTrace();
        i("----------------------");
        for (StackTraceElement s : st) {
            i("" + s.toString());
        }
    }

    public static long startTime(String log) {
        long current = System.currentTimeMillis();
        Time time = new Time();
        time.set(current);
        LogTag.d(log + " | time: " + time.toString());
        // The timestamp is returned even when logging is off, so it can still be passed to
        // durationTime.
        return current;
    }

    public static long durationTime(long start, String log) {
        long end = System.currentTimeMillis();
        // Example: a start of 1000 and an end of 1250 log "duration: 250 ms". Returning end lets
        // it serve as the next start. The message is used as a format string, so a % in log falls
        // back to the raw text.
        LogTag.d(log + " | duration: " + (end - start) + " ms");
        return end;
    }
}
