package com.mitara.notes.utils;

/**
 * Empty Runnable with the same shape as the one created in LogTag.dumpInternalTables.
 */
final class LogTag$1 implements Runnable {

    @Override
    public void run() {
    }
}
