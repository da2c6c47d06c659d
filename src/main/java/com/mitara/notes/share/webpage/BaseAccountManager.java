/*
 * Keeps an account ID and an account ticket in one private SharedPreferences file. The ticket is
 * stored AES-encrypted, with a key taken from the keystore singleton and decoded by AESUtil, while
 * the ID is stored as plain text. A separate method decrypts response values using the fixed
 * ACKCODE constant as the key. Every write uses commit(), so it finishes synchronously before the
 * method returns.
 */
package com.mitara.notes.share.webpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draberen.keystore.SmartisanKeystore;
import com.mitara.notes.NotesApplication;
import com.mitara.notes.utils.AESUtil;

public class BaseAccountManager {
    public static final String ACKCODE = "U01BUlRJU0FOV0lMTEZPVU5EWU9VJCNAIyRAISMjQCEhQEBAIQ==";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_ACCOUNT_TICKET = "account_ticket";
    public static final int SUBACTIVITY_ADD_NEW_ACCOUNT = 1;

    /**
     * Built from the application context when the object is created, so every instance reads and
     * writes the same preference file.
     */
    private SharedPreferences mPreferences = NotesApplication.getNotesContext().getSharedPreferences("com_mitara_notes",Context.MODE_PRIVATE);

    public String getTicket(){
        String encTicket = mPreferences.getString(KEY_ACCOUNT_TICKET, "");
        String ticket = null;
        // Returns null both when nothing is stored (the default is "") and when decryption throws,
        // so callers cannot tell these cases apart.
        if (!TextUtils.isEmpty(encTicket)) {
            try {
                ticket = AESUtil.decrypt(AESUtil.decode(SmartisanKeystore.getInstance().getSmartisanKey()), encTicket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ticket;
    }

    public void removeTicket() {
        mPreferences.edit().remove(KEY_ACCOUNT_TICKET).commit();
    }

    public void updateTicket(String ticket) {
        String encTicket = "";
        try {
            // If encryption throws, encTicket stays "" and that empty string is stored, which
            // getTicket then reports as null.
            encTicket = AESUtil.encrypt(AESUtil.decode(SmartisanKeystore.getInstance().getSmartisanKey()), ticket);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPreferences.edit().putString(KEY_ACCOUNT_TICKET, encTicket).commit();
    }

    public String getAccountID() {
        String accountId = mPreferences.getString(KEY_ACCOUNT_ID, "");
        return accountId;
    }

    public void removeAccountID() {
        mPreferences.edit().remove(KEY_ACCOUNT_ID).commit();
    }

    public void updateAccountID(String accountId) {
        mPreferences.edit().putString(KEY_ACCOUNT_ID, accountId).commit();
    }

    /**
     * Uses ACKCODE as the key rather than the keystore key, and returns null when decryption
     * throws because the exception is swallowed.
     */
    public String getReallyResponseValue(String value) {
        String responseValue = null;
        try {
            responseValue = AESUtil.decrypt(AESUtil.decode(ACKCODE), value);
        } catch (Exception e) {

        }
        return responseValue;
    }
}
