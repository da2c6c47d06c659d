/*
 * Describes one synced item for change tracking: its local id, sync id, content digest and owning
 * account. An operation tag starts as NA and is set by the three factory methods to ADD, UPDATE or
 * DELETE. Equality and hashing use only the digest and local id, so sets and maps treat items as
 * equal regardless of sync id, account or operation.
 */
package com.draberen.common.sync.entity;

import android.text.TextUtils;

import java.io.Serializable;

public class MD5Entity implements Serializable {

    private static final long serialVersionUID = -4797165534786912326L;

    /**
     * NA is the default for entities made directly through a constructor.
     */
    public enum Operation {
        ADD, UPDATE, DELETE, NA
    }

    public String mAccountUid;

    public Operation mOperation = Operation.NA;

    /**
     * Only the five-argument constructor sets this field; the others leave it at 0.
     */
    public int mId;

    public int mLocalId;

    public String mSyncId;

    public String mMd5;

    public MD5Entity(int localId, String md5, String accountUid) {
        mLocalId = localId;
        mMd5 = md5;
        mAccountUid = accountUid;
    }

    public MD5Entity(int localId, String syncId, String md5, String accountUid) {
        mLocalId = localId;
        mSyncId = syncId;
        mMd5 = md5;
        mAccountUid = accountUid;
    }

    public MD5Entity(int id, int localId, String syncId, String md5, String accountUid) {
        mId = id;
        mLocalId = localId;
        mSyncId = syncId;
        mMd5 = md5;
        mAccountUid = accountUid;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Equality needs a non-empty md5 and compares only md5 and local id; a non-MD5Entity
        // argument throws ClassCastException. hashCode is derived from the same md5 and local id.
        if (!TextUtils.isEmpty(mMd5) && o != null) {
            MD5Entity entity = (MD5Entity)o;
            if (mMd5.equals(entity.mMd5) && mLocalId == entity.mLocalId) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A null digest hashes as 0, so the hash is the local id alone. Equal entities share the
        // digest and local id, which keeps this consistent with equals.
        return 31 * (mMd5 == null ? 0 : mMd5.hashCode()) + mLocalId;
    }

    /**
     * The factory methods differ only in the operation they assign, and all of them leave mId at
     * 0.
     */
    public static MD5Entity createAddEntity(int localId, String syncId, String md5,
            String accountUid) {
        MD5Entity entity = new MD5Entity(localId, syncId, md5, accountUid);
        entity.mOperation = Operation.ADD;
        return entity;
    }

    public static MD5Entity createUpdateEntity(int localId, String syncId, String md5,
            String accountUid) {
        MD5Entity entity = new MD5Entity(localId, syncId, md5, accountUid);
        entity.mOperation = Operation.UPDATE;
        return entity;
    }

    public static MD5Entity createDeleteEntity(int localId, String syncId, String md5,
            String accountUid) {
        MD5Entity entity = new MD5Entity(localId, syncId, md5, accountUid);
        entity.mOperation = Operation.DELETE;
        return entity;
    }
}
