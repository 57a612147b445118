/*
 * Keeps the process alive while any keep lock is held and schedules its exit otherwise. start arms
 * a 60-second timer that calls exitProcess on the app interface; acquiring a lock cancels the
 * timer, and releasing the last held lock arms it again. Locks come only from createLock and
 * register with the manager on acquire, so the list holds each at most once. Arming the timer and
 * cancelling a running one each notify the proxy.
 */
package com.tencent.qlink.app;

import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QlinkLiveManager {
    private static final int RELEASE_DELAY_MS = 1000 * 60;//60s
    private QlinkAppInterface appInterface;
    /**
     * Distinct locks currently held; a lock joins on acquire and leaves only when its count
     * reaches zero.
     */
    private List<KeepLock> locks = new ArrayList<QlinkLiveManager.KeepLock>();
    private Timer releaseTimer = null;

    static final String TAG = "QlinkLiveManager";

    public QlinkLiveManager(QlinkAppInterface app) {
        this.appInterface = app;
    }

    public void start() {
        startReleaseTimer();
    }

    public KeepLock createLock(String TAG) {
        return new KeepLock(TAG);
    }

    private void addLock(KeepLock lock) {
        // Only a lock's first listing stops the timer; a repeat acquire of a listed lock changes
        // nothing here.
        if (!locks.contains(lock)) {
            locks.add(lock);
            stopReleaseTimer();
        }
    }

    private void removeLock(KeepLock lock) {
        // A reference-counted lock acquired three times stays listed through counts 2 and 1; at 0
        // it is removed and, if no other lock remains, the 60-second timer is armed again.
        if (!lock.isHeld()) {
            locks.remove(lock);
            if (locks.isEmpty()) {
                startReleaseTimer();
            }
        }
    }

    private void startReleaseTimer() {
        // Cancelling the previous timer first means a restart resets the full 60 seconds instead
        // of leaving two pending exits.
        if (releaseTimer != null) {
            releaseTimer.cancel();
        }

        Log.debug(TAG, Log.levelLow,"startReleaseTimer, will exit process after "+RELEASE_DELAY_MS/1000+" seconds");
        QlinkProxyForQQ.getInstance().notifyEvent20();
        releaseTimer = new Timer();
        // The task runs on the Timer's own thread, so exitProcess is called off the main thread.
        releaseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.debug(TAG, Log.levelLow,"exit process");
                appInterface.exitProcess();
            }
        }, RELEASE_DELAY_MS);
    }

    private void stopReleaseTimer() {
        // The proxy hears about a stop only when a running timer was actually cancelled.
        if (releaseTimer != null) {
            releaseTimer.cancel();
            QlinkProxyForQQ.getInstance().notifyEvent21();
        }
        releaseTimer = null;
        Log.debug(TAG, Log.levelLow,"stopReleaseTimer, is keep lived");
    }

    public class KeepLock {
        private int keepCount = 0;
        /**
         * When false, acquire sets the count to 1 and release sets it to 0, so a single release
         * undoes any number of acquires.
         */
        private boolean refCounted = true;
        private String TAG = null;

        private KeepLock(String tag) {
            this.TAG = tag;
            Log.debug(QlinkLiveManager.TAG, Log.levelLow, "lock[" + TAG + "] is created");
        }

        public void acquire() {
            if (refCounted) keepCount++;
            else keepCount = 1;
            Log.debug(QlinkLiveManager.TAG, Log.levelLow,"lock[" + TAG + "] is acquire, KeepCount[" + keepCount+"]");
            addLock(this);
        }

        public boolean isHeld() {
            return keepCount != 0;
        }

        public void release() {
            // Releasing an unheld lock is logged and ignored, so the count never goes negative.
            if (keepCount == 0) {
                Log.debug(QlinkLiveManager.TAG, Log.levelLow,"lock[" + TAG + "] is unacquired, can not release");
                return;
            }
            if (refCounted) keepCount--;
            else keepCount = 0;
            Log.debug(QlinkLiveManager.TAG, Log.levelLow,"lock[" + TAG + "] is released, KeepCount[" + keepCount+"]");
            removeLock(this);
        }

        /**
         * Changing mode keeps the current count; with count 3 and counting turned off, the next
         * release drops it straight to 0.
         */
        public void setRefCounted(boolean refCounted) {
            this.refCounted = refCounted;
            Log.debug(QlinkLiveManager.TAG, Log.levelLow,"lock[" + TAG + "] is RefCounted[" + refCounted+"]");
        }


    }
}
