/*
 * Holds one cloud account's profile in memory: contact details, verification flags, photo
 * checksum, ticket, agreement state and related login values. Setters for the fields kept in the
 * system account's user data push each new value to registered listeners through
 * notifyDataChanged. These fields are phone, email, nickname, both verify flags, photo checksum
 * and ticket, and each value is tagged with an ID_ code; the other setters only store. The ID_
 * codes tie three places together: update() routes a code and string to the matching setter, and
 * getKey() turns the same code into the user-data key used by the account manager. valueOf()
 * builds an account from a server JSON reply.
 */
package com.draberen.common.accounts;

import android.accounts.Account;
import android.text.TextUtils;

import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.sync.util.SecurityUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartisanAccount {
    /**
     * Type codes passed to listeners, getKey() and update(); ID_ALL matches no case in either
     * switch, so it maps to no key and no setter.
     */
    public static final int ID_ALL = -1;
    public static final int ID_PHONE = 0;
    public static final int ID_EMAIL = 1;
    public static final int ID_NICK = 2;
    public static final int ID_EMAIL_VERIFY = 3;
    public static final int ID_PHONE_VERIFY = 4;
    public static final int ID_PHOTO = 5;
    public static final int ID_TICKET = 6;
    public static final int ID_AGREE = 7;

    /**
     * User-data keys for each stored field; getKey() maps the eight ID_ codes to these, while
     * KEY_PHOTO_URL and KEY_UID are only used by name in the manager.
     */
    public static final String KEY_EMAIL = "email_addr";
    public static final String KEY_PHONE = "phone_num";
    public static final String KEY_NICK = "nickname";
    public static final String KEY_EMAIL_VERIFY = "email_verify";
    public static final String KEY_PHONE_VERIFY = "phone_verify";
    public static final String KEY_PHOTO = "photo_uri";
    public static final String KEY_TICKET = "token";
    public static final String KEY_PHOTO_URL = "photo_url";
    public static final String KEY_AGREE = "agree";
    public static final String KEY_UID = "user_id";

    private String mId;
    private String mEmail;
    private String mPhone;
    private String mNickname;
    private boolean mEmailVerify;
    private boolean mPhoneVerify;
    private String mVerifyCodeURL;
    private String mPhotoMd5;
    private String mTicket;
    private String mPassword;
    private String mCode;
    private String mPhotoURL;
    private String mToken;
    private int mRegisterType;
    /**
     * Agreement state kept as numeric text: "0" means not agreed, and values above 1 also count as
     * agreeing to sync (see isAgree and isAgreeSync).
     */
    private String mAgree;

    /**
     * Receives the ID_ code and the new value as text each time a notifying setter runs; boolean
     * fields arrive as "true" or "false".
     */
    public interface DataChanedListener {
        void changed(int type, String value);
    }

    ;

    /**
     * Listeners in registration order; registerDataListener and unregisterDataListener ignore
     * null, and registering skips duplicates.
     */
    private ArrayList<DataChanedListener> mListeners;

    /**
     * Starts the notified text fields as empty strings rather than null, both verify flags false
     * and agreement "0", so isAgree() is false and isAgreeSync() parses cleanly on a fresh object.
     * mId, password, photo URL, token and verify-code URL stay null.
     */
    public SmartisanAccount() {
        super();
        mEmail = "";
        mPhone = "";
        mNickname = "";
        mEmailVerify = false;
        mPhoneVerify = false;
        mAgree = "0";
        mPhotoMd5 = "";
        mTicket = "";
        mCode = "";
        mListeners = new ArrayList<DataChanedListener>();

    }

    public SmartisanAccount(String id) {
        this();
        mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
        notifyDataChanged(ID_EMAIL, mEmail);
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
        notifyDataChanged(ID_PHONE, mPhone);
    }

    public String getId() {
        return mId;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
        notifyDataChanged(ID_NICK, mNickname);
    }

    public boolean isEmailVerify() {
        return mEmailVerify;
    }

    public void setEmailVerify(boolean mEmailVerify) {
        this.mEmailVerify = mEmailVerify;
        notifyDataChanged(ID_EMAIL_VERIFY, String.valueOf(mEmailVerify));
    }

    public boolean isPhoneVerify() {
        return mPhoneVerify;
    }

    public void setPhoneVerify(boolean mPhoneVerify) {
        this.mPhoneVerify = mPhoneVerify;
        notifyDataChanged(ID_PHONE_VERIFY, String.valueOf(mPhoneVerify));
    }

    public String getPhotoMd5() {
        return mPhotoMd5;
    }

    public void setPhotoMd5(String mPhotoMd5) {
        this.mPhotoMd5 = mPhotoMd5;
        notifyDataChanged(ID_PHOTO, mPhotoMd5);
    }

    public String getTicket() {
        return mTicket;
    }

    /**
     * Returns the ticket passed through SecurityUtil.getStoreAccessValue; log() prints this form
     * instead of the raw ticket.
     */
    public String getSecurityTicket() {
        return SecurityUtil.getStoreAccessValue(mTicket);
    }

    public void setTicket(String mTicket) {
        this.mTicket = mTicket;
        notifyDataChanged(ID_TICKET, mTicket);
    }

    public int getRegisterType() {
        return mRegisterType;
    }

    public void setRegisterType(int type) {
        mRegisterType = type;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    /**
     * Builds a new system Account named by the email with the app's account type; the email must
     * be non-empty first, since android.accounts.Account rejects an empty name.
     */
    public Account getAccount() {
        return new Account(mEmail, Constants.ACCOUNT_TYPE);
    }

    public void registerDataListener(DataChanedListener observer) {
        if (observer != null && !mListeners.contains(observer)) {
            mListeners.add(observer);
        }
    }

    public String getCode() {
        return mCode;
    }

    public String getPhotoURL() {
        return mPhotoURL;
    }

    public void setPhotoURL(String mPhotoURL) {
        this.mPhotoURL = mPhotoURL;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    /**
     * True for any value except exactly "0", including null; for example "1" and "2" both give
     * true.
     */
    public boolean isAgree() {
        return !TextUtils.equals("0", mAgree);
    }

    /**
     * Parses the agreement value and returns true only above 1: "1" gives false, "2" gives true.
     * The value must be numeric text, as Integer.parseInt throws otherwise.
     */
    public boolean isAgreeSync() {
        int state = Integer.parseInt(mAgree);
        if (state > 1) {
            return true;
        } else {
            return false;
        }
    }

    public String getAgree() {
        return mAgree;
    }

    public void setAgree(String agree) {
        this.mAgree = agree;
    }

    public void unregisterDataListener(DataChanedListener observer) {
        if (observer != null && mListeners.contains(observer)) {
            mListeners.remove(observer);
        }
    }

    public String getPassword() {
        return mPassword;
    }

    public String getSecurityPassword() {
        return SecurityUtil.getStoreAccessValue(mPassword);
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    /**
     * Calls each listener in registration order on the caller's thread, before the setter returns.
     */
    private void notifyDataChanged(int type, String value) {
        for (DataChanedListener observer : mListeners) {
            observer.changed(type, value);
        }
    }

    public String getVerifyCodeURL() {
        return mVerifyCodeURL;
    }

    public void setVerifyCodeURL(String mVerifyCodeURL) {
        this.mVerifyCodeURL = mVerifyCodeURL;
    }

    /**
     * Builds an account from a server JSON object by walking its keys; only cellphone, email, uid,
     * nickname, active and avatar_url are used, and any other key is ignored. The setters here
     * notify nobody because the new object has no listeners yet. A JSONException on any key drops
     * the partly built account and returns null.
     */
    public static SmartisanAccount valueOf(JSONObject jsonObject) {
        SmartisanAccount acct = new SmartisanAccount();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String value = iterator.next();
            try {
                String result = jsonObject.getString(value);
                if (value.equals("cellphone")) {
                    acct.setPhone(result);
                } else if (value.equals("email")) {
                    acct.setEmail(result);
                } else if (value.equals("uid")) {
                    acct.setId(result);
                } else if (value.equals("nickname")) {
                    acct.setNickname(result);
                } else if (value.equals("active")) {
                    // active is a combined code: 1 marks the phone verified, 2 the email, and 3
                    // both; any other number leaves both flags false.
                    switch (Integer.valueOf(result)) {
                        case 1:
                            acct.setPhoneVerify(true);
                            break;
                        case 2:
                            acct.setEmailVerify(true);
                            break;
                        case 3:
                            acct.setPhoneVerify(true);
                            acct.setEmailVerify(true);
                            break;
                    }
                } else if (value.equals("avatar_url")) {
                    acct.setPhotoURL(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                acct = null;
                break;
            }
        }
        return acct;
    }

    /**
     * Maps an ID_ code to its user-data key; codes with no case, such as ID_ALL, return the empty
     * string.
     */
    public static String getKey(int type) {
        String key = "";
        switch (type) {
            case ID_PHONE:
                key = KEY_PHONE;
                break;
            case ID_EMAIL:
                key = KEY_EMAIL;
                break;
            case ID_NICK:
                key = KEY_NICK;
                break;
            case ID_EMAIL_VERIFY:
                key = KEY_EMAIL_VERIFY;
                break;
            case ID_PHONE_VERIFY:
                key = KEY_PHONE_VERIFY;
                break;
            case ID_PHOTO:
                key = KEY_PHOTO;
                break;
            case ID_TICKET:
                key = KEY_TICKET;
                break;
            case ID_AGREE:
                key = KEY_AGREE;
                break;
        }
        return key;
    }

    /**
     * Routes a code and text value to that field's setter so the manager can replay a stored
     * change on the cached object; the parameter carries any field's value, not only a phone.
     * Verify flags use Boolean.valueOf, so only "true" in any case gives true. ID_AGREE goes
     * through setAgree, which does not notify listeners, and unknown codes do nothing.
     */
    public void update(int type, String mPhone) {
        switch (type) {
            case SmartisanAccount.ID_PHONE:
                this.setPhone(mPhone);
                break;
            case SmartisanAccount.ID_EMAIL:
                this.setEmail(mPhone);
                break;
            case SmartisanAccount.ID_NICK:
                this.setNickname(mPhone);
                break;
            case SmartisanAccount.ID_EMAIL_VERIFY:
                this.setEmailVerify(Boolean.valueOf(mPhone));
                break;
            case SmartisanAccount.ID_PHONE_VERIFY:
                this.setPhoneVerify(Boolean.valueOf(mPhone));
                break;
            case SmartisanAccount.ID_PHOTO:
                this.setPhotoMd5(mPhone);
                break;
            case SmartisanAccount.ID_TICKET:
                this.setTicket(mPhone);
                break;
            case SmartisanAccount.ID_AGREE:
                this.setAgree(mPhone);
                break;
        }
    }

    /**
     * Writes every field to the log under the tag SmartisanAccount; ticket, password and token go
     * through SecurityUtil.getStoreAccessValue instead of being printed as stored.
     */
    public void log() {
        CommonUtil.log("SmartisanAccount", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        CommonUtil.log("SmartisanAccount", "mEmail = " + mEmail);
        CommonUtil.log("SmartisanAccount", "mPhone = " + mPhone);
        CommonUtil.log("SmartisanAccount", "mId = " + mId);
        CommonUtil.log("SmartisanAccount", "mNickname = " + mNickname);
        CommonUtil.log("SmartisanAccount", "mEmailVerify = " + mEmailVerify);
        CommonUtil.log("SmartisanAccount", "mPhoneVerify = " + mPhoneVerify);
        CommonUtil.log("SmartisanAccount", "mAgree = " + mAgree);
        CommonUtil.log("SmartisanAccount", "mPhotoMd5 = " + mPhotoMd5);
        CommonUtil.log("SmartisanAccount", "mTicket = " + getSecurityTicket());
        CommonUtil.log("SmartisanAccount", "mCode = " + mCode);
        CommonUtil.log("SmartisanAccount", "mRegisterType = " + mRegisterType);
        CommonUtil.log("SmartisanAccount", "mPassword = " + getSecurityPassword());
        CommonUtil.log("SmartisanAccount", "mPhotoURL = " + mPhotoURL);
        CommonUtil.log("SmartisanAccount", "mToken = " + SecurityUtil.getStoreAccessValue(mToken));
        CommonUtil.log("SmartisanAccount", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }


}
