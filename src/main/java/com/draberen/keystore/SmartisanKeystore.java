/*
 * Lazily created singleton that loads the notes_keystore native library and passes the
 * NotesApplication context to two native methods, returning their strings unchanged.
 */
package com.draberen.keystore;

import com.mitara.notes.NotesApplication;

public class SmartisanKeystore {
    private static SmartisanKeystore sSmartisanKeystore;
    static {
        // Runs once at class initialization, before any native method can be called.
        System.loadLibrary("notes_keystore");
    }
    private SmartisanKeystore() {
    }

    public static SmartisanKeystore getInstance() {
        if (sSmartisanKeystore == null) {
            sSmartisanKeystore = new SmartisanKeystore();
        }
        return sSmartisanKeystore;
    }

    public String getSmartisanKey() {
        return getKey(NotesApplication.getNotesContext());
    }

    public String getSmartisanCert() {
        return getGeo2Cert(NotesApplication.getNotesContext());
    }

    private native String getKey(Object context);
    private native String getGeo2Cert(Object context);

}
