/*
 * Runs cloud sync tasks one at a time on a single-thread pool whose queue hands out waiting tasks
 * by queue priority, highest first. A map from task id to task lets each id be queued only once
 * until it finishes or is removed. executeTask stores the task and gives it the manager's own
 * listener; that listener drops finished tasks from the map, records the last status per id in
 * mLastSyncData and forwards the event to every registered listener. Listeners added through
 * registerListener first get the recorded statuses replayed. No task is started while the level
 * set through setLevel is 2 or more.
 */
package com.draberen.common.sync.task;

import com.draberen.common.sync.util.CommonUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

//管理云同步线程的管理类
public class ThreadExecutorManager {
    private static final String TAG = "ThreadExecutorManager";
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls share one
     * instance with a pool size of 1.
     */
    private static ThreadExecutorManager sThreadExecutorManager = null;
    private int mMaxPoolSize;
    private BlockingQueue<Runnable> mWorkQueue;
    private ThreadPoolExecutor mThreadPoolExecutor=null;
    /**
     * Guarded by synchronized(mQueueHashMap). It holds a task from executeTask until its success
     * or error callback, removeTask or clear.
     */
    private HashMap<Integer, CloudSyncBaseTask> mQueueHashMap = new HashMap<>();
    private CopyOnWriteArrayList<CloudSyncTaskListener> mTaskListeners = new CopyOnWriteArrayList<>();
    /**
     * Task id to last status code (0 start, 1 success, 2 error), written and read under the lock
     * on this. It is emptied only by clear, so finished tasks keep being replayed to new listeners
     * until then.
     */
    private HashMap<Integer, Integer> mLastSyncData = new HashMap<>();
    /**
     * Starts at 0, so tasks run until setLevel passes 2 or more.
     */
    private int mLevel;

    public synchronized static ThreadExecutorManager getInstance() {
        if (sThreadExecutorManager == null) {
            sThreadExecutorManager = new ThreadExecutorManager(1);
        }
        return sThreadExecutorManager;
    }

    private ThreadExecutorManager(int maxPoolSize) {
        mMaxPoolSize = maxPoolSize;
        // Capacity 6 is only the starting size, because PriorityBlockingQueue is unbounded. The
        // executor therefore never adds threads beyond the core size and never rejects a task
        // because the queue is full.
        mWorkQueue = new PriorityBlockingQueue<>(6, new PriorityComparator<Runnable>());
        // Core and maximum size are equal, so the 60 second keep-alive never applies.
        mThreadPoolExecutor = new ThreadPoolExecutor(mMaxPoolSize, mMaxPoolSize, 60, TimeUnit.SECONDS, mWorkQueue);
    }

    /*
    *  假定一个task在没有执行结束之前再次调用executeTask()将会失败，
    * 如果要再次执行这个task.needs remove and then  run again;
    * */
    public int executeTask(CloudSyncBaseTask cloudSyncBaseTask) {
        if (cloudSyncBaseTask == null
                || mThreadPoolExecutor == null
                || mQueueHashMap == null || cloudSyncBaseTask.getTaskId() < 0) {
            //task id <0 means invalid
            return -1;
        }

        // Return codes: 0 when queued, -1 for invalid input, -2 when the id is already queued or
        // the level blocks execution.
        if (canRunService()) {
            CommonUtil.log(TAG, "executeTask and task is " + cloudSyncBaseTask.getTaskId());

            if (isTaskExists(cloudSyncBaseTask.getTaskId())) {
                CommonUtil.log(TAG, "executeTask fail because task exists");
                return -2;
            }

            cloudSyncBaseTask.setCloudSyncTaskListener(mOnAsyncTaskExecuteListener);
            // The map entry and the submit happen under the same lock, so isTaskExists and
            // removeTask see the task from the moment it is handed to the pool.
            synchronized (mQueueHashMap) {
                mQueueHashMap.put(cloudSyncBaseTask.getTaskId(), cloudSyncBaseTask);

                try {
                    mThreadPoolExecutor.execute(cloudSyncBaseTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return 0;
        }
        //处于降级状态时不执行
        return -2;
    }

    /*
   *  若一个task并没没有执行结束，去记得cancel;
   * */
    public boolean removeTask(int taskType) {
        CommonUtil.log(TAG, "remove task " + taskType);
        boolean bReturn = false;
        if (taskType < 0
                || mQueueHashMap == null
                || mWorkQueue == null) {
            //task id <0 means invalid
            bReturn = false;
        } else {
                synchronized (mQueueHashMap) {
                    CloudSyncBaseTask asyncTask = mQueueHashMap.get(taskType);
                    if (asyncTask != null) {
                        // Only IDLE or RUNNING tasks get cancel(); a task in any other status is
                        // just forgotten. Removing it from the work queue keeps a task that has
                        // not started from running later.
                        if ((asyncTask.getStatus() == CloudSyncBaseTask.Status.IDLE)
                                || (asyncTask.getStatus() == CloudSyncBaseTask.Status.RUNNING)) {
                            asyncTask.cancel();
                        }
                        //remove task in WorkQueue
                        mQueueHashMap.remove(taskType);
                        mWorkQueue.remove(asyncTask);
                        bReturn = true;
                    }
                }
        }
        // True only when a task with this id was in the map.
        return bReturn;
    }

    public boolean isTaskExists(int taskType) {
        synchronized (mQueueHashMap) {
            if (mQueueHashMap.get(taskType) != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isTaskRunning(int taskType) {
        synchronized (mQueueHashMap) {
            CloudSyncBaseTask cloudSyncTask = mQueueHashMap.get(taskType);
            if (cloudSyncTask == null) {
                return false;
            } else {
                if (cloudSyncTask.getStatus().equals(CloudSyncBaseTask.Status.RUNNING)) {
                    return true;
                }
            }
        }
        return false;
    }

    // 同一个listener只允许被注册一次
    public void registerListener(CloudSyncTaskListener listener) {
        synchronized (this) {
            if (listener != null && !mTaskListeners.contains(listener)) {
                // Replays one callback per recorded id. For example, task 5 last ended with error
                // 7 and a status of 2 was recorded, so the new listener gets onError(5, 0),
                // because the error code is not stored.
                for (Integer key : mLastSyncData.keySet()) {
                    notifyCloudSyncTaskListener(listener, mLastSyncData.get(key), key);
                }
                // Added only after the replay, and under the same lock that
                // notifyCloudSyncTaskListeners holds, so no live event can reach the listener
                // before or in the middle of its replay.
                mTaskListeners.add(listener);
            }
        }
    }

    public void registerNoHistoryListener(CloudSyncTaskListener listener) {
        // Skips the replay and the lock on this, so it only gets events fired after it is added.
        if (listener != null && !mTaskListeners.contains(listener)) {
            mTaskListeners.add(listener);
        }
    }

    public void unregisterListener(CloudSyncTaskListener listener) {
        if (listener != null && mTaskListeners.contains(listener)) {
            mTaskListeners.remove(listener);
        }
    }

    // 通知所有listener已记录的task以错误码1结束，然后清空所有task
    public synchronized void clearWithResponse() {
        // Every listener gets onError(id, 1) for each recorded id before everything is cleared.
        for (CloudSyncTaskListener listener : mTaskListeners) {
            for (Integer key : mLastSyncData.keySet()) {
                notifyCloudSyncTaskListener(listener, 2, key, 1);
            }
        }
        clear();
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }

    public boolean canRunService() {
        // Levels 0 and 1 (and negatives) allow execution; 2 and above block it.
        return mLevel < 2;
    }

    // 加一个listener用来处理task执行完的情形，这里仍然会回调其他listener处理task
    protected CloudSyncTaskListener mOnAsyncTaskExecuteListener = new CloudSyncTaskListener() {
        @Override
        public void onStart(int taskId) {
            notifyCloudSyncTaskListeners(0, taskId);
        }

        @Override
        public void onSuccess(int taskId) {
            synchronized (mQueueHashMap) {
                // The entry is removed before listeners run, so a listener may resubmit the same
                // id from its callback without getting -2.
                mQueueHashMap.remove(taskId);
                mWorkQueue.remove(taskId);
            }
            notifyCloudSyncTaskListeners(1, taskId);
        }

        @Override
        public void onError(int taskId, int error) {
            synchronized (mQueueHashMap) {
                mQueueHashMap.remove(taskId);
                mWorkQueue.remove(taskId);
            }
            notifyCloudSyncTaskListeners(2, taskId, error);
        }
    };

    /**
     * Puts higher getQueuePriority first: for priorities 3 and 1, compare returns -1, so the task
     * with 3 runs first. Anything that is not a CloudSyncBaseTask compares equal, and ties come
     * out in no fixed order.
     */
    private static class PriorityComparator<Runnable> implements Comparator<Runnable> {
        @Override
        public int compare(Runnable c1, Runnable c2) {
            if (c1 instanceof CloudSyncBaseTask && c2 instanceof CloudSyncBaseTask) {
                if (((CloudSyncBaseTask) c1).getQueuePriority() > ((CloudSyncBaseTask) c2).getQueuePriority()) {
                    return -1;
                } else if (((CloudSyncBaseTask) c1).getQueuePriority() < ((CloudSyncBaseTask) c2).getQueuePriority()) {
                    return 1;
                }
            }
            return 0;
        }
    }

    private void notifyCloudSyncTaskListeners(int status, int taskId, Object... obj) {
        //records the last status of each task so that it is replayed
        //to listeners registered later.
        synchronized (this) {
            // The status is recorded before the fan-out so that later registrations replay it.
            mLastSyncData.put(taskId, status);
            for (CloudSyncTaskListener listener : mTaskListeners) {
                notifyCloudSyncTaskListener(listener, status, taskId, obj);
            }
        }
    }

    /**
     * Maps status 0, 1 and 2 to onStart, onSuccess and onError; any other status is ignored. For
     * an error, obj[0] is read as the Integer error code, or 0 when none is given.
     */
    private synchronized void notifyCloudSyncTaskListener(CloudSyncTaskListener listener, int status, int taskId, Object... obj) {
        switch (status) {
            case 0:
                listener.onStart(taskId);
                break;
            case 1:
                listener.onSuccess(taskId);
                break;
            // 这里不对参数的类型进行检查，如果不对的话程序会报错退出
            case 2:
                if (obj.length > 0) {
                    listener.onError(taskId, (Integer) obj[0]);
                } else {
                    listener.onError(taskId, 0);
                }
                break;
            default:
                break;
        }
    }

    public int getTaskCount() {
        synchronized (mQueueHashMap) {
            return mQueueHashMap.size();
        }
    }

    public synchronized void clear() {
        // Iterates over a copy, because removeTask removes entries from mQueueHashMap while the
        // loop runs.
        ArrayList<CloudSyncBaseTask> values = new ArrayList<>();
        values.addAll(mQueueHashMap.values());
        for (CloudSyncBaseTask task : values) {
            removeTask(task.getTaskId());
        }

        // With the history emptied, listeners registered later get no replay.
        mLastSyncData.clear();
    }

}
