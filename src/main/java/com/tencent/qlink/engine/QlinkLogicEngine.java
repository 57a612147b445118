/*
 * Coordinates one file-transfer session by keeping a current processor and posting every call that
 * drives it to a single engine HandlerThread, so processor work runs in order and off the caller's
 * thread. Starts that go through startProcessor also take a keep lock, which stopProcessor or
 * stopForNext releases. Processors report back through the notify methods, which forward each
 * event to Observable observers as an event id plus an argument array. The class also snapshots
 * and later restores the Wi-Fi and mobile-data state, runs a repeating Wi-Fi scan timer, and
 * builds performance reports from string maps.
 */
package com.tencent.qlink.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.app.QlinkLiveManager;
import com.tencent.qlink.core.QlinkAutoDiscoverProcessor;
import com.tencent.qlink.core.QlinkCreateAPSendProcessor;
import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkNetworkMgr;
import com.tencent.qlink.core.QlinkNormalSendProcessor;
import com.tencent.qlink.core.QlinkRecvFromAndroidProcessor;
import com.tencent.qlink.core.QlinkRecvFromIosProcessor;
import com.tencent.qlink.core.QlinkWifiSupplicant;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qphone.base.util.BaseApplication;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observers registered on this Observable receive every event as Object[]{eventId, Object[] args},
 * where eventId is one of the Event constants and the args differ per event, so observers must
 * unpack them by id.
 */
public class QlinkLogicEngine extends Observable {
	private static final String TAG = "QlinkLogicEngine";
	/**
	 * These tuning values are public and not final, and none of them is read in this class, so any
	 * other code can change them at run time.
	 */
	public static int CONNECT_TIMEOUT_MS = 5000;
	public static int CONNECT_RETRY_COUNT = 2;
	public static int VALIDATE_INTERVAL_MS = 1000;
	public static int VALIDATE_RETRY_COUNT = 15;
	public static int HEARTBEAT_INTERVAL_MS = 1000;
	public static int MAX_HEARTBEAT_COUNT = 15;
	public static int CONN_KEEP_INTERVAL_MS = 2000;
	public static int MAX_CONN_KEEP_MISSES = 2;
	public static int WIFI_CONNECT_TIMEOUT_S = 50;
	public static int SCAN_CONTACT_INTERVAL_MS = 5000;
	private QlinkAppInterface appInterface;
	private HandlerThread engineThread;
	/**
	 * Static and set by each constructor, so post, cancelTask, getHandler and getEngineThread
	 * always act on the engine thread of the most recently built instance.
	 */
	private static Handler workHandler;
	/**
	 * Replaced by each start method and set to null by stopProcessor and stopForNext; getters read
	 * it off the engine thread, so each one copies it to a local before use.
	 */
	private QlinkLogicProcessor processor;
	/**
	 * These three fields hold the snapshot taken by storeCurNetworkInfo, which
	 * restoreCurNetworkInfo later puts back.
	 */
	private boolean wifiEnabled = false;
	private boolean mobileDataEnabled = false;
	private String wifiSsid;
	private Timer restoreTimer;
	/**
	 * True from a restore until the restore timer's last run; while it is set, storeCurNetworkInfo
	 * keeps the old snapshot.
	 */
	private boolean restoring = false;
	/**
	 * Whether the last attempt to re-enable Wi-Fi with the saved SSID succeeded; the restore timer
	 * retries only while this is false.
	 */
	private boolean wifiEnableSucceeded = false;
	/**
	 * Read and written only inside tasks on the engine thread, which keeps the start and stop of
	 * the scan in order.
	 */
	private Timer preScanTimer;
	/**
	 * Held while a processor started through startProcessor runs; releaseKeepLock releases it and
	 * clears the field.
	 */
	private QlinkLiveManager.KeepLock keepLock;
	
    /**
     * Session states; the values skip 3, and the 0 that getProcessorState returns with no
     * processor equals STATE_IDLE.
     */
    public static class State{
        public final static int STATE_IDLE = 0;
        public final static int STATE_STARTING = 1;
        public final static int STATE_CONNECTING = 2;
        public final static int STATE_CONNECTED = 4;
        public final static int STATE_COMPLETED = 5;
        public final static int STATE_PEER_COMPLETED = 6;
        public final static int STATE_STOPPED = 7;
        public final static int STATE_FAILED = 8;
    }
	
    public static class StateReason{
        public final static int REASON_NONE = 0;
        public final static int REASON_USER_CANCEL = 1;
        public final static int REASON_PEER_CANCEL = 2;
        public final static int REASON_TIMEOUT = 3;
        public final static int REASON_NETWORK_ERROR = 4;
        public final static int REASON_WIFI_ERROR = 5;
        public final static int REASON_AP_ERROR = 6;
        public final static int REASON_FILE_ERROR = 7;
        public final static int REASON_OTHER = 8;
    }
    
    /**
     * Event ids placed first in each notification array; 16 is not used.
     */
    public static class Event{
        public final static int EVENT_USERS_FOUND = 1;
        public final static int EVENT_USERS_LOST = 2;
        public final static int EVENT_HOTSPOT_CREATED = 3;
        public final static int EVENT_HOTSPOT_CREATE_FAILED = 4;
        public final static int EVENT_HOTSPOT_CLOSED = 5;
        public final static int EVENT_RECEIVER_REMOVED = 6;
        public final static int EVENT_CONNECTED = 7;
        public final static int EVENT_PEER_BUSY = 8;
        public final static int EVENT_CONNECT_FAILED = 9;
        public final static int EVENT_DISCONNECTED = 10;
        public final static int EVENT_MESSAGES = 11;
        public final static int EVENT_HEAD_PATH_CHANGED = 12;
        public final static int EVENT_CLOSE_MOBILE_DATA = 13;
        public final static int EVENT_NO_SPACE = 14;
        public final static int EVENT_PAIRING_REQUEST = 15;
        public final static int EVENT_RECEIVER_FOUND = 17;
        public final static int EVENT_RECEIVER_LOST = 18;
        public final static int EVENT_PEER_NOT_FOUND = 19;
        public final static int EVENT_DISCOVER_CONNECT_FAILED = 20;
        public final static int EVENT_DISCOVER_DISCONNECTED = 21;
        public final static int EVENT_DISCOVER_CONNECTED = 22;
        public final static int EVENT_DISCOVER_PEER_BUSY = 23;
    }
    
    
    /**
     * Starts a dedicated looper thread and binds the shared handler to it; posting works as soon
     * as the constructor returns, because HandlerThread.getLooper waits until the thread's looper
     * is ready.
     */
    public QlinkLogicEngine(QlinkAppInterface appInterface) {
        this.appInterface = appInterface;
        engineThread = new HandlerThread("QlinEngineThread");
        engineThread.start();
        workHandler = new Handler(engineThread.getLooper());
    }

    public QlinkAppInterface getAppInterface() {
        return appInterface;
    }

    /**
     * Returns false when no engine has been built yet or runnable is null; otherwise it returns
     * Handler.post's result, where true means queued, not run.
     */
    public static boolean post(Runnable runnable) {
        if (workHandler != null && runnable != null) {
            return workHandler.post(runnable);
        }
        return false;
    }

    /**
     * Removes every pending post of this exact runnable; a run already in progress is not
     * interrupted.
     */
    public static void cancelTask(Runnable runnable) {
        if (workHandler != null && runnable != null) {
            workHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Null until an engine has been constructed.
     */
    public static Thread getEngineThread() {
        Thread workerThread = null;
        if (workHandler != null) {
            workerThread = workHandler.getLooper().getThread();
        }
        return workerThread;
    }
    
	public static Handler getHandler(){
		return workHandler;
	}
	
	/**
	 * Takes the keep lock on the caller's thread, then configures and starts the processor on the
	 * engine thread. If a stop clears the field, or a later start replaces this start's lock, before
	 * this task runs, the start is skipped and only logged.
	 */
	private void startProcessor(final int pairKey,final String ssid,final String apCliperKey) {
		// The lock is created and acquired on the caller's thread before the post, so it is
		// already held while the start task waits in the queue.
		keepLock = appInterface.getLiveManager().createLock(QlinkLogicEngine.this.getClass().getSimpleName());
		keepLock.acquire();
		final QlinkLiveManager.KeepLock lock = keepLock;
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.LEVEL,"start.... pairKey=" + pairKey + " ssid=" + ssid + " apCliperKey=" + apCliperKey);
				if (processor != null && lock == keepLock) {
					processor.setPairKey(pairKey);
					processor.setSsid(ssid);
					processor.setApCipherKey(apCliperKey);
					processor.start();
				} else {
					QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"start but mQlinkLogicProcessor is null, maybe stop");
				}
			}
		});
	}
	
    /**
     * Any existing processor is stopped first. Its stop task is posted before the new start task
     * and the handler runs them in that order, so the old session ends before the new one begins.
     */
    public void startForSend(final int pairKey,final String ssid) {
        if (processor != null) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"startForSend:but mQlinkLogicProcessor is not null, did not stop last?");
            stopProcessor();
        }
        processor = new QlinkNormalSendProcessor(this);
        // Passes a null ssid and hands this method's ssid argument to startProcessor in the cipher
        // key position.
        startProcessor(pairKey,null, ssid);
    }
    
    /**
     * Reuses the current processor and takes no new keep lock; the posted task re-reads the field,
     * so it restarts whichever processor is current when it runs, or only logs if there is none.
     */
    public void restartForSend(final int pairKey,final String ssid) {
        if (processor == null) {
        	QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"restartForSend but mQlinkLogicProcessor is null");
            startForSend(pairKey, ssid);
        }
        workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (processor != null) {
					processor.setPairKey(pairKey);
					processor.setApCipherKey(ssid);
					processor.restart();
				} else {
					QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"restartForSend but mQlinkLogicProcessor is null, maybe stop");
				}
			}

        });
    }

    /**
     * Same stop-then-replace order as startForSend; here aplistKey becomes the processor's ssid
     * and the cipher key is null.
     */
    public void startForRecvFromAndroid(final int pairKey,final String aplistKey) {
		if (processor != null) {
			QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"startForRecvFromAndroid mQlinkLogicProcessor is not null, did not stop last?");
			stopProcessor();
		}
        processor = new QlinkRecvFromAndroidProcessor(this);
        startProcessor(pairKey, aplistKey, null);        
    }

    /**
     * Matches startForRecvFromAndroid except for the processor type it installs.
     */
    public void startForRecvFromIos(final int pairKey,final String aplistKey) {
		if (processor != null) {
			QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"startForRecvFromIos mQlinkLogicProcessor is not null, did not stop last?");
			stopProcessor();
		}
        processor = new QlinkRecvFromIosProcessor(this);
        startProcessor(pairKey, aplistKey, null);
    }

    /**
     * Same stop-then-replace order as the other starts, but it writes no log when a previous
     * processor is replaced.
     */
    public void startForCreateAP(final int pairKey,final String aplistKey) {
        if (processor != null) {
            stopProcessor();
        }
        processor = new QlinkCreateAPSendProcessor(this);
        startProcessor(pairKey, aplistKey, null);
    }

    /**
     * With no processor it does a full start and returns, so no restart is queued. Otherwise it
     * sets the pair key and ssid on the current processor and restarts it on the engine thread,
     * without a new keep lock.
     */
    public void restartForCreateAP(final int pairKey,final String aplistKey) {
        if (processor == null) {
            startForCreateAP(pairKey, aplistKey);
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
    			QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.LEVEL,"start.... pairKey=" + pairKey + " ssid=" + aplistKey);

    			if (processor != null) {
                    processor.setPairKey(pairKey);
                    processor.setSsid(aplistKey);
                    processor.restart();
                } else {
        			QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"start but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });
    }

    /**
     * Returns false at once when no processor exists; true only means the task was queued. The
     * task checks again because a stop may clear the field before it runs, and in that case the
     * request is dropped with a log.
     */
    public boolean connect(final long peerId) {
        if (processor == null) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"connect: mQlinkLogicProcessor is null");
            return false;
        }
        return workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (processor != null) {
					processor.connect(peerId);
				} else {
					QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"connect but mQlinkLogicProcessor is null, maybe stop");
				}
			}
		});
    }

    /**
     * Same queue-and-recheck pattern as connect: the infos go to whichever processor is current
     * when the task runs.
     */
    public boolean sendFiles(final QlAndQQInterface.SendFileInfos sendFileInfos) {
        if (processor == null) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"sendFiles: mQlinkLogicProcessor is null");
            return false;
        }
        return workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (processor != null) {
                    processor.onSendFileInfos(sendFileInfos);
                } else {
                	QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"sendFiles but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });
    }

    /**
     * Same pattern as connect; a false return means nothing was queued.
     */
    public boolean cancelFile(final long fileId) {
        if (processor == null) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"cancelFile: mQlinkLogicProcessor is null");
            return false;
        }
        return workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (processor != null) {
                    processor.cancelFile(fileId);
                } else {
                    QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"cancelFile but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });
    }

    /**
     * Returns false only when no processor exists or the post fails.
     */
    public boolean cancelAllFiles() {
        if (processor == null) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"cancelAllFile: mQlinkLogicProcessor is null");
            return false;
        }
        return workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (processor != null) {
                    processor.cancelAllFiles();
                } else {
                    QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"cancelAllFile but mQlinkLogicProcessor is null, maybe stop");
                }
            }
        });
    }

    /**
     * Clears the field and releases the lock at once on the caller's thread, so getters return
     * their defaults and a following start can proceed immediately. The captured instance gets
     * stop() later on the engine thread, after any tasks already queued ahead of it.
     */
    public void stopProcessor() {
        final QlinkLogicProcessor processor = this.processor;
        if (processor != null) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    processor.stop();
                }
            });
        }
        releaseKeepLock();
        this.processor = null;
    }

    /**
     * The field is cleared with the release, so it is non-null only while a start's lock is held.
     */
    private void releaseKeepLock() {
        if(keepLock!=null){
        	keepLock.release();
        	keepLock = null;
        }
    }

    /**
     * Runs on the caller's thread, whereas recordCurNetworkInfo posts it to the engine thread.
     * While a restore is in progress the old snapshot is kept, so the state being put back is not
     * recorded as the starting state.
     */
    public void storeCurNetworkInfo() {
		if (restoring) {
			QlinkAppUtil.Log.debug(TAG,QlinkAppUtil.Log.LEVEL,"storeCurNetworkInfo: mRestoring, so not store current network state WifiEnabled["
					+ wifiEnabled + "], WifiSsid[" + wifiSsid
					+ "], mbMobileDataEnabled[" + mobileDataEnabled + "]");
		} else {
			mobileDataEnabled = QlinkNetworkMgr.isMobileDataEnabled(BaseApplication.getContext());
			wifiEnabled = QlinkWifiSupplicant.isWifiEnabled();
			wifiSsid = QlinkWifiSupplicant.getConnectedSsid();

			QlinkAppUtil.Log.debug(TAG,QlinkAppUtil.Log.LEVEL,"storeCurNetworkInfo: WifiEnabled["
					+ wifiEnabled + "], WifiSsid[" + wifiSsid
					+ "], mbMobileDataEnabled[" + mobileDataEnabled + "]");
		}
	}

    /**
     * Mobile data is only switched back on, never off here, and Wi-Fi is either re-enabled with
     * the saved SSID or disabled. Setting restoring before starting the timer freezes the snapshot
     * while the Wi-Fi re-enable is retried.
     */
    public void restoreCurNetworkInfo() {
        if (mobileDataEnabled) {
            QlinkNetworkMgr.setMobileDataEnabled(BaseApplication.getContext(), true);
        }
        
        if (wifiEnabled) {
            if (QlinkWifiSupplicant.enableWifi(wifiSsid)) {
                wifiEnableSucceeded = true;
            } else {
                wifiEnableSucceeded = false;
            }
        } else {
            QlinkWifiSupplicant.disableWifi();
        }
        
        restoring = true;
        
        startRestoreTimer();
        
        QlinkAppUtil.Log.debug(TAG,QlinkAppUtil.Log.LEVEL,"restoreCurNetworkInfo: WifiEnabled[" + wifiEnabled + "], WifiSsid[" + wifiSsid
                + "], mbMobileDataEnabled[" + mobileDataEnabled + "]");
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }
    
    public boolean isMobileDataEnabled(){
        return mobileDataEnabled;
    }
    
    /**
     * Cancels any earlier timer first, so only one restore timer runs. The task first fires after
     * 2000 ms and then every 2000 ms. On the runs at 2 s, 4 s and 6 s, runCount goes from 0 to 1
     * to 2 to 3 and each run retries Wi-Fi if needed; the run at 8 s sees 3, cancels the timer and
     * clears restoring.
     */
    synchronized private void startRestoreTimer(){
        cancelRestoreTimer();
        restoreTimer = new Timer();
        restoreTimer.schedule(new TimerTask() {
            int runCount = 0;
            @Override
            public void run() {
				QlinkAppUtil.Log.debug(TAG,QlinkAppUtil.Log.LEVEL,"RestoringTimer: WifiEnabled[" + wifiEnabled + "], WifiSsid["
						+ wifiSsid + "], enableWifiSuc[" + wifiEnableSucceeded + "] runCount[" + runCount
						+ "]");
				if (runCount > 2) {
					cancelRestoreTimer();
					QlinkAppUtil.Log.debug(TAG,QlinkAppUtil.Log.LEVEL,"storeCurNetworkInfo: mRestoring end");
					restoring = false;
				} else {
					++runCount;
					// Retried only if the earlier attempt failed, Wi-Fi was on at snapshot time
					// and an SSID was saved; after one call succeeds, later runs skip it.
					if (!wifiEnableSucceeded && wifiEnabled && wifiSsid != null
							&& QlinkWifiSupplicant.enableWifi(wifiSsid)) {
						wifiEnableSucceeded = true;
					}
				}
            }
        }, 2000L, 2000L);
    }
    
    /**
     * Synchronized like startRestoreTimer because the timer task also calls it, from the timer's
     * own thread.
     */
    synchronized private void cancelRestoreTimer(){
        if(restoreTimer != null){
            restoreTimer.cancel();
            restoreTimer = null;
        }
    }

    /**
     * Returns 0, which equals State.STATE_IDLE, when no processor exists.
     */
    public int getProcessorState() {
        // Copied to a local so a concurrent stop cannot clear the field between the null check and
        // the call.
        QlinkLogicProcessor processor = this.processor;
        if (processor != null)
            return processor.getState();
        else
            return 0;
    }
    
    /**
     * Like getHeadPath, returns null when no processor exists.
     */
    public String getPeerNick(long uin) {
        QlinkLogicProcessor processor = this.processor;
        if (processor != null)
            return processor.getPeerNick(uin);
        else
            return null;
    }
    
    public String getHeadPath(long uin) {
        QlinkLogicProcessor processor = this.processor;
        if (processor != null)
            return processor.getHeadPath(uin);
        else
            return null;
    }
    
    /**
     * Returns null rather than an empty list when no processor exists, so callers must check for
     * it.
     */
    public List<QlinkMessage> getMessages() {
        QlinkLogicProcessor processor = this.processor;
        if (processor == null) {
            return null;
        }
        return processor.getMessages();
    }
    
    /**
     * This getter and the four counter getters after it return 0 without a processor, which cannot
     * be told apart from a real zero.
     */
    public long getTransferSize() {
        QlinkLogicProcessor processor = this.processor;
        if (processor == null) {
            return 0;
        }
        return processor.getSumSize();
    }
    
    public int getFileCount(){
        QlinkLogicProcessor processor = this.processor;
        if (processor == null) {
            return 0;
        }
        return processor.getPendingCount();
    }
    
    public long getProgress(){
        QlinkLogicProcessor processor = this.processor;
        if (processor == null) {
            return 0;
        }
        return processor.getLoopProgress();
    }
    
    public int getDoneCount(){
        QlinkLogicProcessor processor = this.processor;
        if (processor == null) {
            return 0;
        }
        return processor.getCompletedCount();
    }
    
    public int getSpeed(){
        QlinkLogicProcessor processor = this.processor;
        if (processor == null) {
            return 0;
        }
        return processor.getAveSpeed();
    }

    /**
     * setChanged must come before notifyObservers, or Observable delivers nothing; notifyObservers
     * then clears the flag and calls each observer synchronously on the calling thread.
     */
    public void notifyUsersFound(final Set<Long> uins) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_USERS_FOUND, new Object[] {
                        uins
                }
        });
    }
    
    public void notifyUsersLost(final Set<Long> uins) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_USERS_LOST, new Object[] {
                        uins
                }
        });
    }

    /**
     * peerUin is a String here, unlike the long used by the other peer events.
     */
    public void notifyPeerNotFound(final String peerUin) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_PEER_NOT_FOUND, new Object[] {
                        peerUin
                }
        });
    }

    /**
     * Success carries the String ssid and failure the int errCode, so observers must read the args by
     * event id.
     */
    public void notifyWifiResult(boolean success,String ssid,int errCode) {
        setChanged();
        if(success){
            notifyObservers(new Object[] {
                    Event.EVENT_HOTSPOT_CREATED, new Object[] {
                            ssid
                    }
            });
        }else{
            notifyObservers(new Object[] {
                    Event.EVENT_HOTSPOT_CREATE_FAILED, new Object[] {
                            errCode
                    }
            });
        }
    }
    
    /**
     * The single argument is the boxed success flag.
     */
    public void notifyCloseMobileData(boolean success) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_CLOSE_MOBILE_DATA, new Object[] {
                        success,
                }
        });
    }
    
    /**
     * Two arguments, in order: ssid, then reason.
     */
    public void notifyHotspotClosed(String ssid,int reason) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_HOTSPOT_CLOSED, new Object[] {
                        ssid,
                        reason
                }
        });
    }
    
    public void notifyReceiverRemoved(long peerUin) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_RECEIVER_REMOVED, new Object[] {
                        peerUin
                }
        });
    }
    
    /**
     * Sends an empty argument array, so observers must not index into it.
     */
    public void notifyConnected() {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_CONNECTED, new Object[] {
                }
        });
    }
    
    public void notifyPeerBusy() {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_PEER_BUSY, new Object[] {
                }
        });
    }
    
    /**
     * Three arguments, in order: peerUin, command, then the pairing bundle.
     */
    public void notifyPairingRequest(long peerUin, int command, Bundle pairing) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_PAIRING_REQUEST, new Object[] {
                        peerUin, command, pairing
                }
        });
    }

    /**
     * The found and lost events carry the uin and the nick in the same order.
     */
    public void notifyReceiverFound(long peerUin, String peerNick) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_RECEIVER_FOUND, new Object[] {
                        peerUin, peerNick
                }
        });
    }
    
    public void notifyReceiverLost(long peerUin, String peerNick) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_RECEIVER_LOST, new Object[] {
                        peerUin, peerNick
                }
        });
    }
    
    public void notifyDiscoverConnectFailed(final int reason) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_DISCOVER_CONNECT_FAILED, new Object[] {
                        reason
                }
        });
    }
    
    public void notifyDiscoverDisconnected(long peerUin) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_DISCOVER_DISCONNECTED, new Object[] {
                        peerUin,
                }
        });
    }
    
    /**
     * Two arguments, in order: peerUin, then peerNick.
     */
    public void notifyDiscoverConnected(long peerUin, final String peerNick) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_DISCOVER_CONNECTED, new Object[] {
                        peerUin,
                        peerNick
                }
        });
    }
    
    public void notifyDiscoverPeerBusy() {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_DISCOVER_PEER_BUSY, new Object[] {
                }
        });
    }
    
    /**
     * errCode is the only argument.
     */
    public void notifyConnectFailed(final int errCode) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_CONNECT_FAILED, new Object[] {
                        errCode
                }
        });
    }

    public void notifyDisconnected(final long peerUin) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_DISCONNECTED, new Object[] {
                        peerUin
                }
        });
    }

    /**
     * added travels with the list: true when the list holds newly added messages, false after a
     * status change, which the message store reports with no list.
     */
    public void notifyMessages(final boolean added, final ArrayList<QlinkMessage> resultData) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_MESSAGES, new Object[] {
                        added, resultData
                }
        });
    }

    public void notifyHeadPathChanged(final long peerUin) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_HEAD_PATH_CHANGED, new Object[] {
                        peerUin
                }
        });
    }

    public void notifyNoSpace(final Bundle tmpFiles) {
        setChanged();
        notifyObservers(new Object[] {
                Event.EVENT_NO_SPACE, new Object[] {
                        tmpFiles

                }
        });
    }
    
    /**
     * Each static report helper builds a string map and passes it to the proxy singleton's
     * reportPerformance under a fixed event name; numbers and booleans become decimal strings and
     * "true" or "false". Here the success flag is the hit argument.
     */
    public static void reportPreConnectHit(String uin, String qlinkPeerId, boolean hit, String acceptWifi, int connectcount) {
        HashMap<String, String> map = new HashMap<>();
        map.put("param_peerUin", qlinkPeerId);
        map.put("param_preConnect", acceptWifi);
        map.put("param_candidatesnum", String.valueOf(connectcount));
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFilePreConnectHit", hit, 0, 0, map);
    }
    /**
     * reportConnectWifi and reportCreateAP send the same five keys and differ only in the event
     * name.
     */
    public static void reportConnectWifi(String uin, String qlinkPeerId, boolean success, int errcode, int timeused, boolean mobileEnabled, boolean wifiEnabled) {
        HashMap<String, String> map = new HashMap<>();
        map.put("param_peerUin", qlinkPeerId);
        map.put("param_errcode", String.valueOf(errcode));
        map.put("param_timeused", String.valueOf(timeused));
        map.put("param_mdenabled", String.valueOf(mobileEnabled));
        map.put("param_wifienabled", String.valueOf(wifiEnabled));
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFileConnectWifi", success, 0, 0, map);
    }
    public static void reportCreateAP(String uin, String qlinkPeerId, boolean success, int errcode, int timeused, boolean mobileEnabled, boolean wifiEnabled) {
        HashMap<String, String> map = new HashMap<>();
        map.put("param_peerUin", qlinkPeerId);
        map.put("param_errcode", String.valueOf(errcode));
        map.put("param_timeused", String.valueOf(timeused));
        map.put("param_mdenabled", String.valueOf(mobileEnabled));
        map.put("param_wifienabled", String.valueOf(wifiEnabled));
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFileCreateAP", success, 0, 0, map);
    }
    /**
     * Success is true only when status equals QlinkMessage.Status.STATUS_SUCCESS; filename and
     * fmd5 go in unchanged, and HashMap accepts them even if they are null.
     */
    public static void reportQlinkFileTransfer(String uin, String qlinkPeerId, int qlinkPeerOs, boolean issend, int status, String filename, long filesize, String fmd5) {
        HashMap<String, String> map = new HashMap<>();
        map.put("param_peerUin", qlinkPeerId);
        map.put("param_peer_os", String.valueOf(qlinkPeerOs));
        map.put("param_issend", String.valueOf(issend));
        map.put("param_status", String.valueOf(status));
        map.put("param_filename", filename);
        map.put("param_filesize", String.valueOf(filesize));
        map.put("param_fmd5", fmd5);
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFileQlinkFileTransfer", QlinkMessage.Status.STATUS_SUCCESS == status, 0, 0, map);
    }
    public static void reportQlinkSession(String uin, String qlinkPeerId, boolean issend, int endstatus, int statusReason, long transedSize, int timeused, int avespeed) {
        HashMap<String, String> map = new HashMap<>();
        map.put("param_peerUin", qlinkPeerId);
        map.put("param_issend", String.valueOf(issend));
        map.put("param_endstatus", String.valueOf(endstatus));
        map.put("param_statusreason", String.valueOf(statusReason));
        map.put("param_transedsize", String.valueOf(transedSize));
        map.put("param_timeused", String.valueOf(timeused));
        map.put("param_avespeed", String.valueOf(avespeed));
        // 5, 6 and 7 equal State.STATE_COMPLETED, STATE_PEER_COMPLETED and STATE_STOPPED, so a
        // stopped session counts as a success, while STATE_FAILED (8) or any other value does not.
        boolean issuc = 5 == endstatus || 7 == endstatus || 6 == endstatus;
        QlinkProxyForQQ.getInstance().reportPerformance(uin, "actFileQlinkSession", issuc, 0, 0, map);
    }
    
    /**
     * Posting makes the snapshot run after tasks already queued on the engine thread, such as a
     * pending stop.
     */
    public void recordCurNetworkInfo() {
        QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.LEVEL,"recordUserCurNetworkInfo");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                storeCurNetworkInfo();
            }
        });
    }
    
    /**
     * The processor is captured at call time, so the task acts on that instance even if it is
     * stopped or replaced in between; a null capture queues a task that does nothing.
     */
    public void recordProcessorNetworkInfo() {
        QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.LEVEL,"recordUserCurNetworkInfo");
        final QlinkLogicProcessor processor = this.processor;
        workHandler.post(new Runnable(){

            @Override
            public void run() {
                if(processor!=null){
                    processor.recordNetworkInfo();
                }
            }});
    }
    
    /**
     * The check and the timer creation run on the engine thread, so repeated calls create at most
     * one timer. Wi-Fi is switched on once, then the timer fires at once and every 1000 ms on its
     * own thread, triggering an active scan only while Wi-Fi reports as enabled.
     */
    public void startPreScan(){
        QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.LEVEL,"startPreScan");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if(preScanTimer != null){
                    return;
                }
                QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.LEVEL,"setPreScanTimer");
                QlinkWifiSupplicant.setWifiEnabled(true);

                preScanTimer = new Timer();
                preScanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (QlinkWifiSupplicant.isWifiEnabled()) {
                            QlinkWifiSupplicant.triggerActiveScan(BaseApplication.getContext());
                        }
                    }
                }, 0, 1000);
            }
        });
    }
    
    /**
     * Also posted, so it runs after any start that was queued before it; with no timer it does
     * nothing.
     */
    public void stopPreScan(){
        QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.LEVEL,"stopPreScan");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if(preScanTimer != null){
                    QlinkAppUtil.Log.info(TAG,QlinkAppUtil.Log.LEVEL,"cancelPreScanTimer");
                    preScanTimer.cancel();
                    preScanTimer = null;
                }
            }
        });
    }

    /**
     * This getter and the two after it return 0 when no processor exists.
     */
    public int getProcessorResult() {
        QlinkLogicProcessor processor = this.processor;
        if (processor != null)
            return processor.getRandomKey();
        return 0;
    }
    
    public int getPeerAppType(String uin){
        QlinkLogicProcessor processor = this.processor;
        if (processor != null)
            return processor.getPeerAppType(uin);
        return 0;
    }
    
    public int getWorkModel() {
        QlinkLogicProcessor processor = this.processor;
        if (processor != null)
            return processor.getSessionType();
        return 0;
    }
    
    /**
     * Unlike the other start methods, this takes no keep lock and passes no pair key or ssid. If
     * the processor is cleared, or a start that takes the lock follows, before the task runs, it
     * only logs.
     */
    public void startForAutoDiscover() {
        if (processor != null) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"startForAutoDiscover mQlinkLogicProcessor is not null, did not stop last?");
            stopProcessor();
        }
        processor = new QlinkAutoDiscoverProcessor(this);
        workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (processor == null || keepLock != null) {
					QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"startForAutoDiscover failed null value");
					return;
				}
				processor.start();
			}
		});
    }
    
    /**
     * Like stopProcessor, this clears the field at once, releases the keep lock and hands the old
     * instance to the queued call. It calls stopForNext(peerId) instead of stop().
     */
    public void stopForNext(final long peerId) {
        final QlinkLogicProcessor processor = this.processor;
        if (processor != null) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    processor.stopForNext(peerId);
                }
            });
        }
        releaseKeepLock();
        this.processor = null;
    }
    
    /**
     * Unlike connect, it discards the post result, so a caller cannot tell whether the request was
     * queued.
     */
    public void startSendFiles(final long key,final String list) {
        if (processor == null) {
            QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"startSendFiles: mQlinkLogicProcessor is null");
            return;
        }
        workHandler.post(new Runnable() {
			@Override
			public void run() {
				if (processor != null) {
					processor.startSendFiles(key, list);
				} else {
					QlinkAppUtil.Log.error(TAG,QlinkAppUtil.Log.LEVEL,"connect but mQlinkLogicProcessor is null, maybe stop");
				}
			}
		});
    }
    
    /**
     * Returns null without a processor; otherwise it passes the key to the processor's getSsid.
     */
    public String getFileInfo(long key) {
        QlinkLogicProcessor processor = this.processor;
        if (processor != null)
            return processor.getSsid(key);
        else
            return null;
    }
    
    /**
     * Runs on the caller's thread rather than the engine thread, and clears the list returned by
     * the processor's getMessages.
     */
    public void resetReceiveState() {
        QlinkLogicProcessor processor = this.processor;
        if (processor != null)
            processor.getMessages().clear();
    }
    
    /**
     * Unlike stopProcessor, this keeps the processor installed and the keep lock held; it only
     * queues a reset on the captured instance.
     */
    public void handleDisconnect() {
        final QlinkLogicProcessor processor = this.processor;
        if (processor != null) {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    processor.reset();
                }
            });
        }
    }
    
    /**
     * Behaves exactly like stopProcessor.
     */
    public void resetTransfer() {
        stopProcessor();
    }
    
}
