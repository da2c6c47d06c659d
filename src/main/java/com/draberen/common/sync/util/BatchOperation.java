package com.draberen.common.sync.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects ContentProviderOperations and applies them as one batch. size() is also the index the
 * next operation gets, for back references.
 */
public class BatchOperation {
    private static final String TAG = "BatchOperation";

    private final ContentResolver mResolver;

    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        mResolver = resolver;
    }

    /**
     * Gives the back-reference index: if size() is 3, the next operation added is index 3.
     */
    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Applies the collected operations in one transaction of the provider and empties the batch.
     * A failed batch is logged and dropped.
     */
    public void execute(String authority) {
        // An empty batch makes no provider call.
        if (mOperations.size() == 0) {
            return;
        }
        try {
            mResolver.applyBatch(authority, mOperations);
        } catch (RemoteException e) {
            Log.e(TAG, "applyBatch failed", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "applyBatch failed", e);
        }
        // The batch is cleared after a failure too, so failed operations are never sent again with
        // the next batch.
        mOperations.clear();
    }
}
