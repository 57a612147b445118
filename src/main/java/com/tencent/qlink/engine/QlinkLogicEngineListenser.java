/*
 * Receives engine notifications as an Observer and turns each into a call on a named callback
 * method, always run on the main thread. update moves work onto the main looper when needed and
 * hands the payload to dispatch, which reads an integer operation code and an argument array and
 * casts each argument to the type its callback expects. Every callback except onCloseMobileData is
 * an empty hook, so a subclass overrides only the events it handles. Codes without a case, such as
 * 16, fall to the default branch and are ignored.
 */
package com.tencent.qlink.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngine.Event;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Not abstract: an instance used as is drops every event except the mobile-data result, which it
 * logs.
 */
public class QlinkLogicEngineListenser implements Observer {
    private static final String TAG = "QlinkLogicEngineListenser";

    @Override
    public void update(Observable observable, final Object data) {
        if (data == null) {
            return;
        }
        Looper mainLooper = Looper.getMainLooper();
        if (Thread.currentThread() != mainLooper.getThread()) {
            // A new Handler is built for each post and bound to the main looper, so the calling
            // thread needs no looper of its own.
            new Handler(mainLooper).post(new Runnable() {

                @Override
                public void run() {
                    dispatch(data);
                }
            });

        } else {
            dispatch(data);
        }
    }

    // data is {Integer operationType, Object[] arguments}
    private void dispatch(Object data) {
        // The payload must be an Object[] whose first entry is a boxed Integer and whose second is
        // an Object[] or null; any other shape throws ClassCastException here.
        Object[] data0 = (Object[]) data;
        int operationType = (Integer) data0[0];
        Object[] data1 = (Object[]) data0[1];

        // Each case checks the argument array for null first, even for codes 7, 8 and 23 whose
        // callbacks take no arguments, so those events are dropped if sent with a null array.
        // Boxed values are unboxed into primitive parameters, so a null element throws
        // NullPointerException, and a too-short array throws ArrayIndexOutOfBoundsException. For
        // example, {5, {"dev", 2}} becomes onItemReceived("dev", 2).
        switch (operationType) {
            case Event.EVENT_USERS_FOUND:
                if (data1 == null) {
                    return;
                }
                onSessionsAdded((Set<Long>) data1[0]);
                break;
            case Event.EVENT_USERS_LOST:
                if (data1 == null) {
                    return;
                }
                onSessionsRemoved((Set<Long>) data1[0]);
                break;
            case Event.EVENT_HOTSPOT_CREATED:
                if (data1 == null) {
                    return;
                }
                onNameReceived((String) data1[0]);
                break;
            case Event.EVENT_HOTSPOT_CREATE_FAILED:
                if (data1 == null) {
                    return;
                }
                onModeChanged((Integer) data1[0]);
                break;
            case Event.EVENT_HOTSPOT_CLOSED:
                if (data1 == null) {
                    return;
                }
                onItemReceived((String) data1[0], (Integer) data1[1]);
                break;
            case Event.EVENT_RECEIVER_REMOVED:
                if (data1 == null) {
                    return;
                }
                onSessionRemoved((Long) data1[0]);
                break;
            case Event.EVENT_CONNECTED:
                if (data1 == null) {
                    return;
                }
                onStarted();
                break;
            case Event.EVENT_PEER_BUSY:
                if (data1 == null) {
                    return;
                }
                onStopped();
                break;
            case Event.EVENT_CONNECT_FAILED:
                if (data1 == null) {
                    return;
                }
                onStatusChanged((Integer) data1[0]);
                break;
            case Event.EVENT_DISCONNECTED:
                if (data1 == null) {
                    return;
                }
                onSessionUpdated((Long) data1[0]);
                break;
            case Event.EVENT_MESSAGES:
                if (data1 == null) {
                    return;
                }
                onMessagesReceived((Boolean) data1[0],
                        (ArrayList<QlinkMessage>) data1[1]);
                break;
            case Event.EVENT_HEAD_PATH_CHANGED:
                if (data1 == null) {
                    return;
                }
                onSessionOpened((Long) data1[0]);
                break;
            case Event.EVENT_CLOSE_MOBILE_DATA:
                if (data1 == null) {
                    return;
                }
                onCloseMobileData((Boolean) data1[0]);
                break;
            case Event.EVENT_NO_SPACE:
                if (data1 == null) {
                    return;
                }
                onBundleReceived((Bundle) data1[0]);
                break;
            case Event.EVENT_PAIRING_REQUEST:
                if (data1 == null) {
                    return;
                }
                // Positions are fixed: session id at 0, result at 1, Bundle at 2; the Bundle may
                // be null because casting null succeeds.
                onRecordReceived((Long) data1[0], (Integer) data1[1], (Bundle) data1[2]);
                break;
            case Event.EVENT_RECEIVER_FOUND:
                if (data1 == null) {
                    return;
                }
                onFileAdded((Long) data1[0], (String) data1[1]);
                break;
            case Event.EVENT_RECEIVER_LOST:
                if (data1 == null) {
                    return;
                }
                onFileRemoved((Long) data1[0], (String) data1[1]);
                break;
            case Event.EVENT_PEER_NOT_FOUND:
                if (data1 == null) {
                    return;
                }
                onNameRemoved((String) data1[0]);
                break;
            case Event.EVENT_DISCOVER_CONNECT_FAILED:
                if (data1 == null) {
                    return;
                }
                onErrorCode((Integer) data1[0]);
                break;
            case Event.EVENT_DISCOVER_DISCONNECTED:
                if (data1 == null) {
                    return;
                }
                onSessionClosed((Long) data1[0]);
                break;
            case Event.EVENT_DISCOVER_CONNECTED:
                if (data1 == null) {
                    return;
                }
                onFileUpdated((Long) data1[0], (String) data1[1]);
                break;
            case Event.EVENT_DISCOVER_PEER_BUSY:
                if (data1 == null) {
                    return;
                }
                onFinished();
                break;
            default:
                break;
        }
    }

    /**
     * When reached through update, each hook runs on the main thread with its arguments already
     * unpacked by dispatch.
     */
    public void onNameRemoved(String sessionName) {
    }

    public void onFinished() {
    }

    public void onErrorCode(int error) {
    }

    public void onBundleReceived(Bundle bundle) {
    }

    public void onRecordReceived(long sessionId, int result, Bundle extra) {
    }

    public void onFileUpdated(long sessionId, String fileGuid) {
    }

    public void onFileRemoved(long sessionId, String fileGuid) {
    }

    public void onFileAdded(long sessionId, String fileGuid) {
    }

    public void onSessionRemoved(long sessionId) {
    }

    public void onSessionUpdated(long sessionId) {
    }

    public void onSessionOpened(long sessionId) {
    }

    public void onSessionClosed(long sessionId) {
    }

    public void onSessionsRemoved(Set<Long> sessionIds) {
    }

    public void onMessagesReceived(boolean incremental,
            ArrayList<QlinkMessage> messages) {
    }

    public void onSessionsAdded(Set<Long> sessionIds) {
    }

    public void onStopped() {
    }

    public void onStarted() {
    }

    public void onModeChanged(int mode) {
    }

    public void onItemReceived(String sessionName, int mode) {
    }

    public void onStatusChanged(int bonsonStatus) {
    }

    public void onCloseMobileData(boolean bSuccess) {
        // The only callback with default behaviour; an override that wants to keep this low-level
        // log line must call super.
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.levelLow, "onCloseMobileData : bSuccess["
                + bSuccess + "]");
    }

    public void onNameReceived(String sessionName) {
    }
}
