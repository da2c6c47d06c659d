package com.draberen.notes;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
