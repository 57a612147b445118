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
        // example, {5, {"dev", 2}} becomes onHotspotClosed("dev", 2).
        switch (operationType) {
            case Event.EVENT_USERS_FOUND:
                if (data1 == null) {
                    return;
                }
                onUsersFound((Set<Long>) data1[0]);
                break;
            case Event.EVENT_USERS_LOST:
                if (data1 == null) {
                    return;
                }
                onUsersLost((Set<Long>) data1[0]);
                break;
            case Event.EVENT_HOTSPOT_CREATED:
                if (data1 == null) {
                    return;
                }
                onHotspotCreated((String) data1[0]);
                break;
            case Event.EVENT_HOTSPOT_CREATE_FAILED:
                if (data1 == null) {
                    return;
                }
                onHotspotCreateFailed((Integer) data1[0]);
                break;
            case Event.EVENT_HOTSPOT_CLOSED:
                if (data1 == null) {
                    return;
                }
                onHotspotClosed((String) data1[0], (Integer) data1[1]);
                break;
            case Event.EVENT_RECEIVER_REMOVED:
                if (data1 == null) {
                    return;
                }
                onReceiverRemoved((Long) data1[0]);
                break;
            case Event.EVENT_CONNECTED:
                if (data1 == null) {
                    return;
                }
                onConnected();
                break;
            case Event.EVENT_PEER_BUSY:
                if (data1 == null) {
                    return;
                }
                onPeerBusy();
                break;
            case Event.EVENT_CONNECT_FAILED:
                if (data1 == null) {
                    return;
                }
                onConnectFailed((Integer) data1[0]);
                break;
            case Event.EVENT_DISCONNECTED:
                if (data1 == null) {
                    return;
                }
                onDisconnected((Long) data1[0]);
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
                onHeadPathChanged((Long) data1[0]);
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
                onNoSpace((Bundle) data1[0]);
                break;
            case Event.EVENT_PAIRING_REQUEST:
                if (data1 == null) {
                    return;
                }
                // Positions are fixed: peer uin at 0, command at 1, Bundle at 2; the Bundle may
                // be null because casting null succeeds.
                onPairingRequest((Long) data1[0], (Integer) data1[1], (Bundle) data1[2]);
                break;
            case Event.EVENT_RECEIVER_FOUND:
                if (data1 == null) {
                    return;
                }
                onReceiverFound((Long) data1[0], (String) data1[1]);
                break;
            case Event.EVENT_RECEIVER_LOST:
                if (data1 == null) {
                    return;
                }
                onReceiverLost((Long) data1[0], (String) data1[1]);
                break;
            case Event.EVENT_PEER_NOT_FOUND:
                if (data1 == null) {
                    return;
                }
                onPeerNotFound((String) data1[0]);
                break;
            case Event.EVENT_DISCOVER_CONNECT_FAILED:
                if (data1 == null) {
                    return;
                }
                onDiscoverConnectFailed((Integer) data1[0]);
                break;
            case Event.EVENT_DISCOVER_DISCONNECTED:
                if (data1 == null) {
                    return;
                }
                onDiscoverDisconnected((Long) data1[0]);
                break;
            case Event.EVENT_DISCOVER_CONNECTED:
                if (data1 == null) {
                    return;
                }
                onDiscoverConnected((Long) data1[0], (String) data1[1]);
                break;
            case Event.EVENT_DISCOVER_PEER_BUSY:
                if (data1 == null) {
                    return;
                }
                onDiscoverPeerBusy();
                break;
            default:
                break;
        }
    }

    /**
     * When reached through update, each hook runs on the main thread with its arguments already
     * unpacked by dispatch.
     */
    public void onPeerNotFound(String peerUin) {
    }

    public void onDiscoverPeerBusy() {
    }

    public void onDiscoverConnectFailed(int reason) {
    }

    public void onNoSpace(Bundle tmpFiles) {
    }

    public void onPairingRequest(long peerUin, int command, Bundle pairing) {
    }

    public void onDiscoverConnected(long peerUin, String peerNick) {
    }

    public void onReceiverLost(long peerUin, String peerNick) {
    }

    public void onReceiverFound(long peerUin, String peerNick) {
    }

    public void onReceiverRemoved(long peerUin) {
    }

    public void onDisconnected(long peerUin) {
    }

    public void onHeadPathChanged(long peerUin) {
    }

    public void onDiscoverDisconnected(long peerUin) {
    }

    public void onUsersLost(Set<Long> uins) {
    }

    public void onMessagesReceived(boolean added,
            ArrayList<QlinkMessage> messages) {
    }

    public void onUsersFound(Set<Long> uins) {
    }

    public void onPeerBusy() {
    }

    public void onConnected() {
    }

    public void onHotspotCreateFailed(int errCode) {
    }

    public void onHotspotClosed(String ssid, int reason) {
    }

    public void onConnectFailed(int errCode) {
    }

    public void onCloseMobileData(boolean bSuccess) {
        // The only callback with default behaviour; an override that wants to keep this low-level
        // log line must call super.
        QlinkAppUtil.Log.d(TAG, QlinkAppUtil.Log.levelLow, "onCloseMobileData : bSuccess["
                + bSuccess + "]");
    }

    public void onHotspotCreated(String ssid) {
    }
}
