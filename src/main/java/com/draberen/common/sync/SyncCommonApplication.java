/*
 * Process-wide singleton holding the app's context, its sync task id, and the class name of its
 * AppProgressCallback implementation. init stores these, sets account info, reads the device IMEI
 * and starts the service. The three invoke methods load the named class by reflection, create a
 * fresh instance through its no-arg constructor on each call, and call the matching callback
 * method, so init or setProgressClassName must run before any of them. getInvokeTask lets failures
 * propagate, while the two account methods print the failure and return null.
 */
package com.draberen.common.sync;

import android.content.Context;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.sync.task.CloudSyncBaseTask;
import com.draberen.common.sync.util.CommonUtil;

import java.lang.reflect.Method;

public class SyncCommonApplication {
    private final static String TAG = "SyncCommonApplication";
    private static SyncCommonApplication sCloudSyncApplication;
    private String mProgressClassName;
    private int mTaskId;
    private Context mApplicationContext;
    private boolean isUseSmartisanCloudsync;

    private SyncCommonApplication() {
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static SyncCommonApplication getInstance() {

        if (null == sCloudSyncApplication) {
            sCloudSyncApplication = new SyncCommonApplication();
        }
        return sCloudSyncApplication;
    }

    /**
     * @param context  application context
     * @param taskId   id of the sync task of this application
     * @param progress name of the class implementing {@link AppProgressCallback}
     */
    public void init(Context context, int taskId, String progress) {
        CommonUtil.log(TAG, "init and taskId is " + taskId + " and class name is " + progress);
        // The context is kept as given; the AppProgressCallback contract describes it as the
        // application context.
        mApplicationContext = context;
        mTaskId = taskId;
        mProgressClassName = progress;
        CommonUtil.setAccountInfo(mApplicationContext, mTaskId);

        CommonUtil.getDeviceIMEI(context);

        CommonUtil.startorStopService(context, true);
    }

    public void log(boolean shouldLog) {
        // Sets the static flag CommonUtil.DEBUG, which applies to every caller of CommonUtil.
        CommonUtil.DEBUG = shouldLog;
    }

    public void setTaskId(int taskId) {
        mTaskId = taskId;
    }

    public void setProgressClassName(String progressClassName) {
        mProgressClassName = progressClassName;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public String getProgressClassName() {
        return mProgressClassName;
    }

    public Context getBaseContext() {
        return mApplicationContext;
    }

    public CloudSyncBaseTask getInvokeTask(Context context) throws Exception {
        // Needs the fully qualified class name; a null name throws NullPointerException, and an
        // unknown one throws ClassNotFoundException to the caller.
        Class<?> clazz = Class.forName(mProgressClassName);
        Method method = clazz.getMethod("getCurrentTask", Context.class);
        // The class needs an accessible no-arg constructor. A new instance is made per call, so
        // nothing it holds carries over between these calls.
        Object obj = method.invoke(clazz.newInstance(), context);
        return (CloudSyncBaseTask) obj;
    }

    public Runnable getPreRemoveAccountInvokeRunnable(SmartisanAccount account, boolean dataChangedClearDB) {
        try {
            Class<?> clazz = Class.forName(mProgressClassName);
            Method method = clazz.getMethod("preRemoveAccount", SmartisanAccount.class, boolean.class);
            Object obj = method.invoke(clazz.newInstance(), account, dataChangedClearDB);
            // The result is whatever the callback returned, which may be null.
            return (Runnable) obj;
        } catch (Exception e) {
            // Any failure is printed and turned into null: a missing class, a missing method or an
            // exception thrown by the callback. Callers cannot tell this from a callback that
            // returned null.
            e.printStackTrace();
        }
        return null;
    }

    public Runnable getPreAddAccountInvokeRunnable(SmartisanAccount account) {
        try {
            Class<?> clazz = Class.forName(mProgressClassName);

            Method method = clazz.getMethod("preAddAccount", SmartisanAccount.class);
            Object obj = method.invoke(clazz.newInstance(), account);
            return (Runnable) obj;
        } catch (Exception e) {
            // As above, every failure becomes a null Runnable.
            e.printStackTrace();
        }
        return null;
    }

    public void setUseSmartisanSync(boolean use) {
        // Only stored and returned here.
        isUseSmartisanCloudsync = use;
    }

    public boolean isUseSmartisanSync() {
        return isUseSmartisanCloudsync;
    }
}
