/*
 * Holds the UI-side state of one file-transfer session and relays engine and system events to UI
 * observers. An anonymous engine listener turns connect, disconnect, message-store and head-path
 * callbacks into updates of one shared WorkState object through setWorkState, which broadcasts the
 * merged state whenever any field changed. Some of these callbacks also launch
 * QlinkStandardDialogActivity or call stopWork. UI code drives a session with prepareSend,
 * startSend or startRecv and ends it with stopWork, and it records which page is showing so the
 * callbacks can choose between a dialog and an in-page update. Observers receive Object[]{event
 * code, Object[] params} payloads, which Cb unpacks on the main thread; a separate ChangeNotifier
 * carries dialog events to DlgListener instances, and a per-uin map caches nick, head path and
 * friend flag.
 */
package com.tencent.qlink.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mobileqq.app.QQAppInterface;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.app.QlinkLiveManager;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkHelper;
import cooperation.qlink.QlinkStandardDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Extends java.util.Observable, so each notification below is preceded by setChanged(); without
 * that call notifyObservers delivers nothing.
 */
public class QlinkLoyalObs extends Observable {
  private static String TAG = "QlinkLoyalObs";
  
  /**
   * Page codes stored in pageType. Each setInXxxPage(true) overwrites it, and passing false leaves
   * it unchanged, so after setInTransPage(true) then setInTransPage(false), getPageType still
   * returns PAGE_TRANS.
   */
  public static final int PAGE_DEFAULT = 1;
  public static final int PAGE_SEARCH = 2;
  public static final int PAGE_TRANS = 4;
  public static final int PAGE_READY_SEND = 8;
  
  /**
   * Values of WorkState.mMode. stopWork writes 0, which matches neither, so mode checks such as
   * isReceiving are false after a stop.
   */
  public static final int MODE_SEND = 1;
  public static final int MODE_RECEIVE = 2;
  
  /**
   * Values of WorkState.mState. isFinishState treats 31, 32 and 33 as terminal; 30
   * (STATE_FINISHED) is not in that set, so callbacks arriving after a finish with cancelled
   * messages still proceed.
   */
  public static final int STATE_NONE = 0;
  public static final int STATE_STOPPED = 1;
  public static final int STATE_SENDING = 21;
  public static final int STATE_CONNECTED = 22;
  public static final int STATE_TRANSFERRING = 23;
  public static final int RESULT_FAILED = -1;
  public static final int STATE_FINISHED = 30;
  public static final int STATE_FINISHED_OK = 31;
  public static final int STATE_CONNECT_FAILED = 32;
  public static final int STATE_DISCONNECTED = 33;
  public static final int STATE_PEER_BUSY = 34;

  /**
   * Event codes put in slot 0 of the Object[] passed to observers. Cb.dispatch maps each code to a
   * hook, except NOTIFY_PAIR, which has no case there.
   */
  public static final int NOTIFY_PAIR = 1;
  public static final int NOTIFY_USER_INFO = 2;
  public static final int NOTIFY_DIALOG_CLICK = 3;
  public static final int NOTIFY_FILE_SUCCESS = 4;
  public static final int NOTIFY_SCREEN = 5;
  public static final int NOTIFY_BACKGROUND = 6;
  public static final int NOTIFY_FOREGROUND = 7;
  public static final int NOTIFY_HEAD_PATH = 8;
  public static final int NOTIFY_BUNDLE = 9;
  public static final int EVENT_TRANS_COUNT = 10;
  
  private QlinkAppInterface app;
  /**
   * The single dialog shown by showDialog; while it is non-null, further showDialog calls return
   * early.
   */
  private QQCustomDialog workDialog;
  
  /**
   * Page flags set by the activities. The engine callbacks read inTransPage and inSearchPage to
   * decide whether to launch a dialog activity or leave the showing page to react.
   */
  private boolean inQlinkPage;
  private boolean inSearchPage; //搜索页面
  private boolean inTransPage; //传送页面
  private boolean inReadySendPage; //准备发送页面
  private boolean inDefaultPage; //默认页面
  private int pageType = PAGE_DEFAULT;

  /**
   * The one WorkState instance for the life of this object. setWorkState copies fields into it
   * rather than replacing it, so references returned by getWorkState stay current.
   */
  private QlAndQQInterface.WorkState workState = new QlAndQQInterface.WorkState(false, STATE_STOPPED, null, null, 0, 0, false);
  
  /**
   * File count seen at the previous onMessagesReceived; a difference triggers the count report.
   * stopWork resets it to 0.
   */
  private int lastTransCount = 0; // 之前的传输中数目
  /**
   * Engine done count, refreshed only when the pending count changes; recordMsgsOnStop copies it
   * into recordInfo.
   */
  private int successCount = 0; //成功传送数
  
  /**
   * Loaded from persisted storage in init and written back on each setHasRecvFileUnread.
   */
  private boolean hasRecvFileUnread;
  /**
   * Registered lazily by fetchAvatarAsync and kept until unregisterAvatarReceiver.
   */
  private BroadcastReceiver avatarReceiver;
  private boolean needPromptSavaToAlbum = true; //需要提示文件保存相册开关
  private boolean selectFileOver = false;
  private QlinkLiveManager.KeepLock keepLock = null; //本地文件浏览页面的KeepLock
  /**
   * Snapshot of a receive session, filled by recordMsgsOnStop and kept after stopWork so pages can
   * still show the results.
   */
  private RecordInfoOnStop recordInfo = new RecordInfoOnStop();
  /**
   * Set by onNoSpace and cleared by stopWork, so getBundle returns null when no such callback came
   * during the current session.
   */
  private Bundle savedBundle = null; //引擎回调传入的Bundle
  private boolean shareEntry = false;
  
  /**
   * Engine callbacks. The disconnect, connect-failure and peer-not-found callbacks first apply a
   * copy with mWorking false, then return early if the state is already terminal, so a late
   * callback cannot overwrite a finished state.
   */
  private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser()
  {
    @Override
    public void onDisconnected(long peerUin)
    {
      QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onDisConnected: peerUin:" + QlinkAppUtil.toDecimalString(peerUin));
      
      // Clears mWorking while keeping the state, so even the early returns below record that the
      // link is gone.
      QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(false, getWorkState().mState, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, getWorkState().mTransferingCount, getWorkState().mForIphone);
      
      setWorkState(state);
      QlinkLoyalObs.this.setNeedPromptSavaToAlbum(true);
      // A stopped session means stopWork already ran, so there is nothing else to do.
      if (STATE_STOPPED == getWorkState().mState)
      {
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onDisConnected. but had stop");
        
        return;
      }
      if (QlinkLoyalObs.this.isFinishState())
      {
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onDisConnected. but had finish state:" + getWorkState().mState);
        
        return;
      }
      QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onDisConnected. state:" + getWorkState().mState + " mInTransPage:" + QlinkLoyalObs.this.inTransPage + " mInSearchPage:" + QlinkLoyalObs.this.inSearchPage);
      // state is a separate object, so changing it and calling setWorkState again merges only the
      // new mState.
      state.mState = STATE_DISCONNECTED;
      setWorkState(state);
      
      // Reports a count of 0 through notifyEvent16, the same call used elsewhere with the pending
      // file count.
      QlinkProxyForQQ.getInstance().notifyEvent16(0);
      // A dialog activity opens only when neither the transfer page nor the search page is
      // showing; those pages are left to react to the broadcast state.
      if ((!QlinkLoyalObs.this.inTransPage) && (!QlinkLoyalObs.this.inSearchPage))
      {
        Intent intent = new Intent(app.getApp().getApplicationContext(), QlinkStandardDialogActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("param_send", QlinkLoyalObs.this.workState.mMode == MODE_SEND);
        intent.putExtra("str_type", 7);
        intent.putExtra("_INIT_SEND_IOS_", QlinkLoyalObs.this.workState.mForIphone);
        // The message is chosen by getTransStatus. A result of 1 picks a send or receive text by
        // mode. A result of 2 picks a send text, or an empty string for receive. A result of 0
        // picks a general text.
        intent.putExtra("_DLG_CONTENT_", 1 == getTransStatus() ? MODE_SEND == QlinkLoyalObs.this.workState.mMode ? app.getApp().getResources().getString(2131697649) : app.getApp().getResources().getString(2131697650) : 2 == getTransStatus() ? MODE_SEND == QlinkLoyalObs.this.workState.mMode ? app.getApp().getResources().getString(2131697648) : "" : app.getApp().getResources().getString(2131697630));
        // stopWork runs before the dialog starts. Because mState is already STATE_DISCONNECTED at
        // this point, recordMsgsOnStop inside it still snapshots a receive session.
        stopWork();
        app.getApp().startActivity(intent);
      }
    }
    
    @Override
    public void onMessagesReceived(boolean bAdd, ArrayList<QlinkMessage> msgList)
    {
      // Set only when the store empties with no cancelled message; it leads to onNormalFinish at
      // the end of this callback.
      boolean bTransFinish = false;
      int addMsgSize;
      if (bAdd)
      {
        addMsgSize = msgList != null ? msgList.size() : 0;
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged addmsg size:" + addMsgSize);
        // Receive mode reports the number of added messages, using a different action code when
        // mForIphone is set.
        if (MODE_RECEIVE == workState.mMode) {
          if (workState.mForIphone) {
            QlinkProxyForQQ.getInstance().reportAction("0X8004771", addMsgSize);
          } else {
            QlinkProxyForQQ.getInstance().reportAction("0X8004770", addMsgSize);
          }
        }
        // For engine processor states 5, 6 or 7, also sets mWorking true and refreshes the count
        // from the engine.
        if ((5 == app.getLogicEngine().getProcessorState()) || (6 == app.getLogicEngine().getProcessorState()) || (7 == app.getLogicEngine().getProcessorState()))
        {
          QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(true, getWorkState().mState, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, app.getLogicEngine().getFileCount(), getWorkState().mForIphone);
          setWorkState(state);
        }
      }
      int iStoreMsgCount = app.getLogicEngine().getFileCount();
      // Written straight into the shared object without setWorkState, so a count change alone does
      // not trigger the state broadcast; later copies made via getWorkState carry the new count.
      workState.mTransferingCount = iStoreMsgCount;
      // An empty store ends the session, as FINISHED_OK when getTransStatus is 0 or as FINISHED
      // when some message was cancelled. Sessions that are already terminal or stopped are left
      // alone.
      if (0 == iStoreMsgCount)
      {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged trans finish mWorkMode:" + workState.mMode + " workState:" + getWorkState().mState + " mInTransPage:" + QlinkLoyalObs.this.inTransPage + " mInSearchPage:" + QlinkLoyalObs.this.inSearchPage);
        if (QlinkLoyalObs.this.isFinishState())
        {
          QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged trans finish. but had finish state:" + getWorkState().mState);
        }
        else
        {
          if (STATE_STOPPED == getWorkState().mState)
          {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged. but had stop");
          }
          else
          {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged trans finish");
            if (getTransStatus() == 0)
            {
              QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(getWorkState().mWorking, STATE_FINISHED_OK, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, getWorkState().mTransferingCount, getWorkState().mForIphone);
              bTransFinish = true;
              setWorkState(state);
            }
            else
            {
              QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(getWorkState().mWorking, STATE_FINISHED, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, getWorkState().mTransferingCount, getWorkState().mForIphone);
              setWorkState(state);
            }
          }
        }
      }
      else if (STATE_DISCONNECTED != getWorkState().mState && STATE_CONNECT_FAILED != getWorkState().mState) {
        if ((bAdd) && (MODE_RECEIVE != getWorkState().mMode))
        {
          if ((STATE_SENDING != getWorkState().mState) && (STATE_CONNECT_FAILED != getWorkState().mState))
          {
            QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(getWorkState().mWorking, STATE_TRANSFERRING, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, getWorkState().mTransferingCount, getWorkState().mForIphone);
            setWorkState(state);
          }
        }
        else
        {
          QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(getWorkState().mWorking, STATE_TRANSFERRING, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, getWorkState().mTransferingCount, getWorkState().mForIphone);
          setWorkState(state);
        }
      } else {
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged has ProcessingMsg. but conn dis state:" + getWorkState().mState);
      }
      // When the count changed, refreshes successCount and reports the new count. The report is
      // skipped when the transfer just finished and no transfer or search page is showing, because
      // onNormalFinish's dialog and timer handle that case. Example: going from 3 pending to 0
      // with a finish off those pages sends no report here; the 10 s timer later reports 0.
      if (QlinkLoyalObs.this.lastTransCount != iStoreMsgCount)
      {
        QlinkLoyalObs.this.successCount = app.getLogicEngine().getDoneCount();
        if ((!bTransFinish) || (QlinkLoyalObs.this.inTransPage) || (QlinkLoyalObs.this.inSearchPage))
        {
          QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged notifyGoingonTransChanged:" + iStoreMsgCount);
          QlinkProxyForQQ.getInstance().notifyEvent16(iStoreMsgCount);
        }
      }
      QlinkLoyalObs.this.lastTransCount = iStoreMsgCount;
      if (bTransFinish)
      {
        // Passing true when a transfer or search page is showing lets that page keep the session
        // alive; see onNormalFinish.
        QlinkLoyalObs.this.onNormalFinish(QlinkLoyalObs.this.inTransPage || QlinkLoyalObs.this.inSearchPage);
      }
    }
    
    @Override
    public void onConnected()
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedSuccess: uin:" + QlinkAppUtil.identityString(workState.mPeerUin));
      
      // Moves to CONNECTED and keeps all other fields.
      QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(getWorkState().mWorking, STATE_CONNECTED, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, getWorkState().mTransferingCount, getWorkState().mForIphone);
      setWorkState(state);
      // mPeerUin must be a decimal string, or Long.valueOf throws NumberFormatException.
      if (workState.mPeerUin != null) {
        app.getLogicEngine().getHeadPath(Long.valueOf(workState.mPeerUin).longValue());
      } else {
        QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedSuccess no uin");
      }
    }
    
    @Override
    public void onConnectFailed(int errCode)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedFailed. errcode:" + errCode);
      
      // Follows the pattern of onDisconnected, except that a stopped session is not skipped here;
      // only a terminal state returns early.
      QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(false, getWorkState().mState, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, getWorkState().mTransferingCount, getWorkState().mForIphone);
      
      setWorkState(state);
      if (QlinkLoyalObs.this.isFinishState())
      {
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedFailed. but had finish state:" + getWorkState().mState);
        
        return;
      }
      state.mState = STATE_CONNECT_FAILED;
      setWorkState(state);
      
      QlinkProxyForQQ.getInstance().notifyEvent16(0);
      // Off the transfer and search pages, stops the session and shows the failure dialog (type
      // 9); otherwise the showing page handles the state.
      if ((!QlinkLoyalObs.this.inSearchPage) && (!QlinkLoyalObs.this.inTransPage))
      {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedFailed. no in search or trans page show dailog");
        Intent intent = new Intent(app.getApp().getApplicationContext(), QlinkStandardDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("param_send", QlinkLoyalObs.this.workState.mMode == MODE_SEND);
        intent.putExtra("str_type", 9);
        stopWork();
        
        app.getApp().startActivity(intent);
      }
    }
    
    @Override
    public void onPeerNotFound(String peerId)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onWaitComeTimeout.:");
      
      QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(false, getWorkState().mState, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, getWorkState().mTransferingCount, getWorkState().mForIphone);
      
      setWorkState(state);
      if (QlinkLoyalObs.this.isFinishState())
      {
        QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onWaitComeTimeout. but had finish state:" + getWorkState().mState);
        
        return;
      }
      // Treated as a connect failure, but no dialog is shown, whichever page is open.
      state.mState = STATE_CONNECT_FAILED;
      setWorkState(state);
      QlinkProxyForQQ.getInstance().notifyEvent16(0);
    }
    
    @Override
    public void onPeerBusy()
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedPeerBusy: ");
      
      // Applied unconditionally, even over a terminal state, with the pending count forced to 0.
      QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(false, STATE_PEER_BUSY, getWorkState().mPeerUin, getWorkState().mPeerNick, getWorkState().mMode, 0, getWorkState().mForIphone);
      
      setWorkState(state);
      QlinkProxyForQQ.getInstance().reportAction("0X8004764", 1);
    }
    
    @Override
    public void onHeadPathChanged(long peerUin)
    {
      // Only a path to an existing file is cached and broadcast as NOTIFY_HEAD_PATH, with the uin
      // as a decimal string.
      String path = app.getLogicEngine().getHeadPath(peerUin);
      if (FileUtil.fileExists(path))
      {
        QlinkLoyalObs.this.setHeadPath(String.valueOf(peerUin), path);
        QlinkLoyalObs.this.setChanged();
        QlinkLoyalObs.this.notifyObservers(new Object[] { Integer.valueOf(NOTIFY_HEAD_PATH), new Object[] { String.valueOf(peerUin), path } });
      }
      else
      {
        QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onHeadPathChanged: but is null." + QlinkAppUtil.toDecimalString(peerUin));
      }
    }
    
    @Override
    public void onNoSpace(Bundle bundle)
    {
      // Kept for the UI to read through getBundle; no observer is notified here.
      savedBundle = bundle;
    }
  };
  
  /**
   * Per-uin cache entry. Each setter creates one on demand, so any field may still be null or
   * false.
   */
  static class UserEntry
  {
    String nick;
    String headPath;
    boolean isFriend = false;
  }
  
  /**
   * Keyed by the uin string as passed in; the getters fall back to defaults when no entry exists.
   */
  private HashMap<String, UserEntry> userInfoMap = new HashMap<>();
  
  /**
   * Field initializers, including the two receivers and dlgObservable declared further down, run
   * before this body, so they are non-null when registered. The receivers are registered with a
   * permission string, so only broadcasters holding that permission reach them.
   */
  public QlinkLoyalObs(QlinkAppInterface paramApp)
  {
    app = paramApp;
    app.getLogicEngine().addObserver(engineListener);
    
    // One lock per instance, acquired and released through setKeepScreenOn or the acquire and
    // release methods below.
    keepLock = app.getLiveManager().createLock("_KeepLockOfLocalFileBrowser_");
    keepLock.setRefCounted(false);
    
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("android.intent.action.SCREEN_ON");
    intentFilter.addAction("android.intent.action.SCREEN_OFF");
    app.getApp().registerReceiver(screenReceiver, intentFilter, "com.qidianpre.permission", null);
    
    IntentFilter iFilter = new IntentFilter();
    iFilter.addAction("com.tencent.qlink.selectfileover");
    app.getApp().registerReceiver(selectFileReceiver, iFilter, "com.qidianpre.permission", null);
  }
  
  public void init()
  {
    // init must run after construction to load the unread flag; until then the flag is false.
    hasRecvFileUnread = QlinkHelper.readRecvFileUnreadFlag(app.getAccount());
    
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: init.  mHasRecvFileUnreadFlag:" + hasRecvFileUnread);
  }
  
  public void acquireKeepLock()
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "<LiveKeeper> acquireKeepLockOfLocalFileBrowser...");
    keepLock.acquire();
  }
  
  public void releaseKeepLock()
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "<LiveKeeper> releaseKeepLockOfLocalFileBrowser...");
    keepLock.release();
  }
  
  /**
   * Asks the engine for the peer's nick, using uin 0 when no peer is set. A null nick, or one
   * equal to the uin ignoring case, falls back to app.resolveNickName; for example, the engine
   * returning "10001" for uin "10001" uses the fallback.
   */
  public String getPeerDisplayName()
  {
    String fromLogic = app.getLogicEngine().getPeerNick(workState.mPeerUin != null ? Long.valueOf(workState.mPeerUin).longValue() : 0L);
    if ((fromLogic == null) || (fromLogic.equalsIgnoreCase(workState.mPeerUin))) {
      return app.resolveNickName(workState.mPeerUin);
    }
    return fromLogic;
  }
  
  public QlAndQQInterface.WorkState getWorkState()
  {
    return workState;
  }
  
  /**
   * Merges the given state into the shared workState field by field and logs each change; nick and
   * uin compare case-insensitively, with null handled on both sides. Only when some field differs
   * is the merged object sent through notifyEvent23 under key "wstate", so passing an identical
   * copy is silent. The argument object is never stored, so callers may reuse it.
   */
  public void setWorkState(QlAndQQInterface.WorkState nWorkState)
  {
    boolean bChanged = false;
    if (workState.mForIphone != nWorkState.mForIphone)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mForIphone: " + workState.mForIphone + " -> " + nWorkState.mForIphone);
      workState.mForIphone = nWorkState.mForIphone;
      bChanged = true;
    }
    if (workState.mWorking != nWorkState.mWorking)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mWorking: " + workState.mWorking + " -> " + nWorkState.mWorking);
      workState.mWorking = nWorkState.mWorking;
      bChanged = true;
    }
    if (workState.mMode != nWorkState.mMode)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mMode: " + workState.mMode + " -> " + nWorkState.mMode);
      workState.mMode = nWorkState.mMode;
      bChanged = true;
    }
    if (workState.mState != nWorkState.mState)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mState: " + workState.mState + " -> " + nWorkState.mState);
      workState.mState = nWorkState.mState;
      bChanged = true;
    }
    if (workState.mTransferingCount != nWorkState.mTransferingCount)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mTransferingCount: " + workState.mTransferingCount + " -> " + nWorkState.mTransferingCount);
      workState.mTransferingCount = nWorkState.mTransferingCount;
      bChanged = true;
    }
    if (workState.mPeerNick == null)
    {
      if (nWorkState.mPeerNick != null)
      {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mPeerNick: " + workState.mPeerNick + " -> " + nWorkState.mPeerNick);
        workState.mPeerNick = nWorkState.mPeerNick;
        bChanged = true;
      }
    }
    else if (nWorkState.mPeerNick == null)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mPeerNick: " + workState.mPeerNick + " -> " + nWorkState.mPeerNick);
      workState.mPeerNick = nWorkState.mPeerNick;
      bChanged = true;
    }
    else if (!workState.mPeerNick.equalsIgnoreCase(nWorkState.mPeerNick))
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mPeerNick: " + workState.mPeerNick + " -> " + nWorkState.mPeerNick);
      workState.mPeerNick = nWorkState.mPeerNick;
      bChanged = true;
    }
    if (workState.mPeerUin == null)
    {
      if (nWorkState.mPeerUin != null)
      {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mPeerUin: " + workState.mPeerUin + " -> " + nWorkState.mPeerUin);
        workState.mPeerUin = nWorkState.mPeerUin;
        bChanged = true;
      }
    }
    else if (nWorkState.mPeerUin == null)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mPeerUin: " + workState.mPeerUin + " -> " + nWorkState.mPeerUin);
      workState.mPeerUin = nWorkState.mPeerUin;
      bChanged = true;
    }
    else if (!workState.mPeerUin.equalsIgnoreCase(nWorkState.mPeerUin))
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setWState. mPeerUin: " + workState.mPeerUin + " -> " + nWorkState.mPeerUin);
      workState.mPeerUin = nWorkState.mPeerUin;
      bChanged = true;
    }
    if (bChanged)
    {
      Bundle data = new Bundle();
      data.putSerializable("wstate", workState);
      QlinkProxyForQQ.getInstance().notifyEvent23(data);
    }
  }
  
  /**
   * Entering sets pageType; leaving clears only the flag.
   */
  public void setInTransPage(boolean inTP)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: inTransPage: " + inTransPage + " -> " + inTP);
    inTransPage = inTP;
    if (inTP) {
      pageType = PAGE_TRANS;
    }
  }
  
  public boolean isInTransPage()
  {
    return inTransPage;
  }
  
  public void setInQlinkPage(boolean inQlink)
  {
    inQlinkPage = inQlink;
  }
  
  public boolean isInQlink()
  {
    return inQlinkPage;
  }
  
  public void setInSearchPage(boolean inSP)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: inSearchPage: " + inSearchPage + " -> " + inSP);
    inSearchPage = inSP;
    if (inSP) {
      pageType = PAGE_SEARCH;
    }
  }
  
  public boolean isInSearchPage()
  {
    return inSearchPage;
  }
  
  public int getPageType()
  {
    return pageType;
  }
  
  public void setInDefaultPage(boolean inDP)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: inDefaultPage: " + inDefaultPage + " -> " + inDP);
    inDefaultPage = inDP;
    if (inDP) {
      pageType = PAGE_DEFAULT;
    }
  }
  
  public boolean isInDefaultPage()
  {
    return inDefaultPage;
  }
  
  public void setInReadySendPage(boolean inRSP)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: inReadySendPage: " + inReadySendPage + " -> " + inRSP);
    inReadySendPage = inRSP;
    if (inRSP) {
      pageType = PAGE_READY_SEND;
    }
  }
  
  public boolean isInReadySendPage()
  {
    return inReadySendPage;
  }
  
  /**
   * A null nick, or one equal to the uin ignoring case, is not cached, which keeps getNick's
   * fallback. The friend flag is always stored and observers are always notified.
   */
  public void updateUserInfo(QlAndQQInterface.UserInfo userInfo)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setUserInfo: uin:" + QlinkAppUtil.identityString(userInfo.uin) + " nick:" + userInfo.nick + " isFriend:" + userInfo.isFriend);
    if ((userInfo.nick != null) && (!userInfo.nick.equalsIgnoreCase(userInfo.uin))) {
      setNick(userInfo.uin, userInfo.nick);
    }
    setIsFriend(userInfo.uin, userInfo.isFriend);
    setChanged();
    notifyObservers(new Object[] { Integer.valueOf(NOTIFY_USER_INFO), new Object[] { userInfo } });
  }
  
  /**
   * Type 4 stops the session and notifies observers; 7 stops it; 8 stops it only when no files are
   * pending and the transfer page is showing. Type 9 dismisses workDialog on the main thread,
   * posting there when called from another thread, because the dialog belongs to the UI. Any other
   * type does nothing.
   */
  public void onDialogClick(QlAndQQInterface.DailogClickInfo info)
  {
    boolean bNotify = false;
    switch (info.type)
    {
    case 4: 
      stopWork();
      bNotify = true;
      break;
    case 7: 
      stopWork();
      break;
    case 8: 
      if ((app.getLogicEngine().getFileCount() == 0) && (inTransPage)) {
        stopWork();
      }
      break;
    case 9: 
      Looper mainLoop = Looper.getMainLooper();
      if (Thread.currentThread() != mainLoop.getThread())
      {
        new Handler(mainLoop).post(new Runnable()
        {
          public void run()
          {
            dismissDialog();
          }
        });
      }
      else
      {
        dismissDialog();
      }
      break;
    }
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onStandardDialogClick. type:" + info.type + " bInTransPage false bNotify:" + bNotify + " mInTransPage:" + inTransPage);
    if (bNotify)
    {
      setChanged();
      notifyObservers(new Object[] { Integer.valueOf(NOTIFY_DIALOG_CLICK), new Object[] { info } });
    }
  }
  
  /**
   * Forwards a count to observers as EVENT_TRANS_COUNT; nothing is stored.
   */
  public void notifyTransCount(int count)
  {
    setChanged();
    notifyObservers(new Object[] { Integer.valueOf(EVENT_TRANS_COUNT), new Object[] { Integer.valueOf(count) } });
  }
  
  public void prepareSend(int peerPairsKey, String apClientKey, String todayWid, boolean rePrepare)
  {
    // 密钥不写入日志
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: pepareSend.  pairKey:***" + " apCliperKey:" + (apClientKey != null ? "***" : null) + " ssid:" + todayWid + " rePepare:" + rePrepare);
    
    // Resets mForIphone to false and marks the session as working in send mode, but the state
    // stays STOPPED until later calls such as startSend move it on.
    QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(true, STATE_STOPPED, getWorkState().mPeerUin, getWorkState().mPeerNick, MODE_SEND, getWorkState().mTransferingCount, false);
    setWorkState(state);
    // rePrepare chooses the engine's restart path instead of a fresh start with the same key and
    // id.
    if (rePrepare) {
      app.getLogicEngine().restartForCreateAP(peerPairsKey, todayWid);
    } else {
      app.getLogicEngine().startForCreateAP(peerPairsKey, todayWid);
    }
  }
  
  public void startSend(boolean forIphone, String peerUin, String peerNick)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: startSend. peerUin: " + peerUin + " peerNick:" + peerNick + " forIphone:" + forIphone);
    // peerUin must be a decimal string; otherwise Long.valueOf throws before any state changes.
    app.getLogicEngine().connect(Long.valueOf(peerUin).longValue());
    
    QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(true, STATE_SENDING, peerUin, peerNick, getWorkState().mMode, getWorkState().mTransferingCount, forIphone);
    setWorkState(state);
  }
  
  public void startRecv(String peerUin, String peerNick, boolean forIphone, int peerPairsKey, String todayWid)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: startRecv. peerUin: " + peerUin + " peerNick:" + peerNick + " forIphone:" + forIphone + " ssid:" + todayWid);
    // mForIphone selects the engine's iOS or Android receive path. The state stays STOPPED in
    // receive mode until engine callbacks move it.
    if (forIphone) {
      app.getLogicEngine().startForRecvFromIos(peerPairsKey, todayWid);
    } else {
      app.getLogicEngine().startForRecvFromAndroid(peerPairsKey, todayWid);
    }
    QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(true, STATE_STOPPED, peerUin, peerNick, MODE_RECEIVE, getWorkState().mTransferingCount, forIphone);
    setWorkState(state);
  }
  
  /**
   * Order matters here. recordMsgsOnStop must read the engine and the current state before
   * stopProcessor runs and before mState becomes STOPPED, since it skips a stopped session. The
   * reset keeps mForIphone but clears peer, mode and count, then drops savedBundle.
   */
  public void stopWork()
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: stop work: ");
    
    recordMsgsOnStop();
    app.getLogicEngine().stopProcessor();
    lastTransCount = 0;
    QlinkProxyForQQ.getInstance().notifyEvent16(0);
    setNeedPromptSavaToAlbum(true);
    QlAndQQInterface.WorkState state = new QlAndQQInterface.WorkState(false, STATE_STOPPED, null, null, 0, 0, getWorkState().mForIphone);
    
    setWorkState(state);
    savedBundle = null;
    QlinkProxyForQQ.getInstance().notifyEvent25(1);
  }
  
  /**
   * Lets the callbacks ignore late events once a session has already ended.
   */
  private boolean isFinishState()
  {
    return (STATE_FINISHED_OK == getWorkState().mState) || (STATE_DISCONNECTED == getWorkState().mState) || (STATE_CONNECT_FAILED == getWorkState().mState);
  }
  
  /**
   * bDestroyPage is true when a transfer or search page is showing. The timer is armed when no
   * such page is showing, when the app is in the background outside qlink pages, or when the app
   * is inactive. Example: a finish seen from another page shows the finish dialog and, 10 s later,
   * stops the session if no files are pending.
   */
  private void onNormalFinish(boolean bDestroyPage)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: doSomeThingOnNormalFinish. inQlinkPage:" + bDestroyPage);
    
    boolean bNeedStopTimer = (!bDestroyPage) || ((app.isInBackground()) && (!inQlinkPage)) || (!app.isActive());
    if ((!inTransPage) && (!inSearchPage)) {
      notifyQQNormalFinish();
    }
    if (bNeedStopTimer)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: doSomeThingOnNormalFinish. need to stop and start stop timer:");
      // new Handler() binds to the calling thread's Looper, so this must be called on a thread
      // that has one.
      new Handler().postDelayed(new Runnable()
      {
        public void run()
        {
          QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: stop timer runing...");
          
          // Rechecks after 10000 ms; if a new transfer started in the meantime, the stop is
          // cancelled and its count is reported again.
          int iStoreMsgCount = app.getLogicEngine().getFileCount();
          if (0 != iStoreMsgCount)
          {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: stop timer runing. but is transing!");
            QlinkProxyForQQ.getInstance().notifyEvent16(iStoreMsgCount);
            
            return;
          }
          QlinkProxyForQQ.getInstance().notifyEvent16(0);
          // Off the pages, the session always stops. On them, it stops only if the app has since
          // gone to the background outside qlink pages or become inactive.
          if ((!inTransPage) && (!inSearchPage)) {
            stopWork();
          } else if (((app.isInBackground()) && (!inQlinkPage)) || (!app.isActive())) {
            stopWork();
          }
        }
      }, 10000L);
    }
  }
  
  private void notifyQQNormalFinish()
  {
    // Gathers the done count, speed and transferred size from the engine and formats them as MB
    // strings with a unit, adding "/s" for speed.
    int transCount = app.getLogicEngine().getDoneCount();
    long jSpeed = app.getLogicEngine().getSpeed();
    String strPjSpeed = QlinkUtil.formatSizeInMb(jSpeed) + QlinkUtil.getSizeUnit(jSpeed) + "/s";
    long liuliang = app.getLogicEngine().getTransferSize();
    String strJSm = QlinkUtil.formatSizeInMb(liuliang) + QlinkUtil.getSizeUnit(liuliang);
    // With no peer, no dialog is shown and the formatted values are discarded.
    if (workState.mPeerUin == null)
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: notifyQQNormalFinish. but peerUin=null");
      return;
    }
    // Falls back to the cached nick, and from there to the uin itself via getNick.
    String strNick = app.getLogicEngine().getPeerNick(Long.valueOf(workState.mPeerUin).longValue());
    if (strNick == null) {
      strNick = getNick(workState.mPeerUin);
    }
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: notifyQQNormalFinish. show finish dailog. mWorkMode:" + workState.mMode + " uin:" + QlinkAppUtil.identityString(workState.mPeerUin) + " strNick:" + strNick + " transCunt:" + transCount + " strJSm:" + strJSm + " strPjSpeed:" + strPjSpeed);
    
    Intent intent = new Intent(app.getApp().getApplicationContext(), QlinkStandardDialogActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("param_send", workState.mMode == MODE_SEND);
    intent.putExtra("param_uin", workState.mPeerUin);
    intent.putExtra("param_nick", strNick);
    intent.putExtra("param_transcount", transCount);
    intent.putExtra("param_jsliuliang", strJSm);
    intent.putExtra("param_pjspeed", strPjSpeed);
    // Type 8 is the finish dialog; the other extras supply its text.
    intent.putExtra("str_type", 8);
    app.getApp().startActivity(intent);
  }
  
  public Bundle getBundle()
  {
    return savedBundle;
  }
  
  /**
   * Creates an entry on first use; later calls overwrite only the nick.
   */
  public void setNick(String uin, String nick)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setNickOf: uin:" + QlinkAppUtil.identityString(uin) + " nick:" + nick);
    UserEntry entry = userInfoMap.get(uin);
    if (entry == null)
    {
      entry = new UserEntry();
      userInfoMap.put(uin, entry);
    }
    entry.nick = nick;
  }
  
  /**
   * Returns the uin itself when nothing is cached, so a non-null uin never yields null.
   */
  public String getNick(String uin)
  {
    UserEntry entry = userInfoMap.get(uin);
    if ((entry != null) && (entry.nick != null)) {
      return entry.nick;
    }
    return uin;
  }
  
  public void setHeadPath(String uin, String path)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setHeadOf: uin:" + QlinkAppUtil.identityString(uin) + " headPath:" + path);
    UserEntry entry = userInfoMap.get(uin);
    if (entry == null)
    {
      entry = new UserEntry();
      userInfoMap.put(uin, entry);
    }
    entry.headPath = path;
  }
  
  /**
   * Returns null when the uin is unknown or no path was stored.
   */
  public String getHeadPath(String uin)
  {
    UserEntry entry = userInfoMap.get(uin);
    if (entry != null) {
      return entry.headPath;
    }
    return null;
  }
  
  public void setIsFriend(String uin, boolean isFriend)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setIsMyFriend: uin:" + QlinkAppUtil.identityString(uin) + " isFriend:" + isFriend);
    UserEntry entry = userInfoMap.get(uin);
    if (entry == null)
    {
      entry = new UserEntry();
      userInfoMap.put(uin, entry);
    }
    entry.isFriend = isFriend;
  }
  
  /**
   * Returns false for unknown uins.
   */
  public boolean isFriend(String uin)
  {
    UserEntry entry = userInfoMap.get(uin);
    if (entry != null) {
      return entry.isFriend;
    }
    return false;
  }
  
  /**
   * Only received files are handled; sent files and null are ignored. For a received file,
   * fileType is filled in from FileManagerUtil, and types 0 or 2 are added to the media store. The
   * unread flag is then set and persisted, and observers get NOTIFY_FILE_SUCCESS with the info.
   */
  public void onFileTransferSuccess(QlAndQQInterface.InsertFMFileInfo info)
  {
    if (info == null) {
      return;
    }
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: handleFileTransferSucess. bSend: " + info.bSend + " sessionid:" + info.sessionId);
    if (!info.bSend)
    {
      info.fileType = FileManagerUtil.getFileType(info.filePath);
      if ((info.fileType == 0) || (2 == info.fileType)) {
        QlinkUtil.insertMediaStore(app.getApp(), info.filePath, info.fileType);
      }
      setHasRecvFileUnread(true);
      setChanged();
      notifyObservers(new Object[] { Integer.valueOf(NOTIFY_FILE_SUCCESS), new Object[] { info } });
    }
  }
  
  /**
   * Persists the flag per account on each call, so it survives until init reads it again.
   */
  public void setHasRecvFileUnread(boolean bRecv)
  {
    hasRecvFileUnread = bRecv;
    QlinkHelper.saveRecvFileUnreadFlag(app.getAccount(), hasRecvFileUnread);
  }
  
  public boolean hasRecvFileUnread()
  {
    return hasRecvFileUnread;
  }
  
  /**
   * Only forwards to observers; the background flags are logged, not acted on.
   */
  public void onRunningBackground()
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onRunningBackground. isBackground_Pause:" + app.isBackground_Pause + " isBackground_Stop:" + app.isBackground_Stop);
    setChanged();
    notifyObservers(new Object[] { Integer.valueOf(NOTIFY_BACKGROUND), new Object[0] });
  }
  
  public void onRunningForeground()
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onRunningForeground. isBackground_Pause:" + app.isBackground_Pause + " isBackground_Stop:" + app.isBackground_Stop);
    setChanged();
    notifyObservers(new Object[] { Integer.valueOf(NOTIFY_FOREGROUND), new Object[0] });
  }
  
  /**
   * Returns the first existing file among three sources: the buddy face path, this object's cache,
   * then the engine's path for the uin. The last source needs the uin to parse as a long. Returns
   * null when none of the files exist.
   */
  public String getContactHead(String uin)
  {
    final String path = QQAppInterface.getBuddyFaceFilePath(uin);
    if (FileUtil.fileExists(path))
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: getContactHead from qq. setHeadd uin:" + QlinkAppUtil.identityString(uin));
      return path;
    }
    final String avatarLoyal = getHeadPath(uin);
    if (FileUtil.fileExists(avatarLoyal))
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: getContactHead from cache. setHeadd uin:" + QlinkAppUtil.identityString(uin));
      return avatarLoyal;
    }
    final String enginePath = app.getLogicEngine().getHeadPath(Long.valueOf(uin).longValue());
    if (FileUtil.fileExists(enginePath))
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: getContactHead from qlinklogic. setHeadd uin:" + QlinkAppUtil.identityString(uin));
      return enginePath;
    }
    return null;
  }
  
  /**
   * The receiver is registered on the first call and reused for later requests; each call asks for
   * one uin. Avatars that arrive as existing files are cached and broadcast as NOTIFY_HEAD_PATH.
   */
  public void fetchAvatarAsync(String uin)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: fetchAvatarAsync head of " + uin);
    if (avatarReceiver == null) {
      avatarReceiver = QlinkUtil.registerHeadReceiver(app.getApp(), new QlinkUtil.QlinkAvatarCallBack()
      {
        @Override
        public void onAvatarReceived(String uin, String path)
        {
          QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onAvatarCome " + uin + " path:" + path);
          if (FileUtil.fileExists(path))
          {
            setHeadPath(uin, path);
            
            setChanged();
            notifyObservers(new Object[] { Integer.valueOf(NOTIFY_HEAD_PATH), new Object[] { uin, path } });
          }
          else
          {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onAvatarCome but head err");
          }
        }
      });
    }
    ArrayList<String> uinList = new ArrayList<>();
    uinList.add(uin);
    QlinkUtil.requestHeadImages(app, uinList);
  }
  
  /**
   * Clearing the field lets the next fetchAvatarAsync register again.
   */
  public void unregisterAvatarReceiver()
  {
    if (avatarReceiver != null)
    {
      app.getApp().unregisterReceiver(avatarReceiver);
      avatarReceiver = null;
    }
  }
  
  /**
   * Reads the current screen state; unlike screenReceiver, it notifies no one.
   */
  public boolean isScreenOn()
  {
    boolean uiScreenOn = QlinkUIUtil.isScreenOn(app.getApp().getApplicationContext());
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: isScreenOn? " + uiScreenOn);
    return uiScreenOn;
  }
  
  /**
   * Turns screen-on and screen-off broadcasts into NOTIFY_SCREEN with true or false.
   */
  private BroadcastReceiver screenReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("android.intent.action.SCREEN_ON".equals(action))
      {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: SCREEN ON");
        
        setChanged();
        notifyObservers(new Object[] { Integer.valueOf(NOTIFY_SCREEN), new Object[] { Boolean.valueOf(true) } });
      }
      else if ("android.intent.action.SCREEN_OFF".equals(action))
      {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: SCREEN OFF");
        
        setChanged();
        notifyObservers(new Object[] { Integer.valueOf(NOTIFY_SCREEN), new Object[] { Boolean.valueOf(false) } });
      }
    }
  };
  
  public RecordInfoOnStop getRecordInfoOnStop()
  {
    return recordInfo;
  }
  
  /**
   * Snapshots a receive session; sessions that are already stopped or in send mode are skipped and
   * keep the old snapshot. The counters are cleared first, then filled from the engine when it
   * returns a message list, and the messages are added to the snapshot's own list.
   */
  private void recordMsgsOnStop()
  {
    if ((STATE_STOPPED == workState.mState) || (workState.mMode == MODE_SEND))
    {
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: reRecordMsgsOnStop not record. mWorkMode:" + workState.mMode + " mWorkState:" + workState.mState);
      
      return;
    }
    recordInfo.messages.clear();
    recordInfo.totalBytes = 0L;
    recordInfo.speed = 0L;
    recordInfo.successCount = 0;
    recordInfo.transCount = 0;
    
    List<QlinkMessage> msgList = app.getLogicEngine().getMessages();
    if (msgList != null)
    {
      recordInfo.totalBytes = app.getLogicEngine().getTransferSize();
      recordInfo.speed = app.getLogicEngine().getSpeed();
      recordInfo.transCount = msgList.size();
      recordInfo.progress = (int) app.getLogicEngine().getProgress();
      recordInfo.successCount = successCount;
      recordInfo.messages.addAll(msgList);
      QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: reRecordMsgsOnStop size:" + msgList.size() + " mJsSm:" + recordInfo.totalBytes + " mPjSpeed:" + recordInfo.speed + " mSucCount:" + recordInfo.successCount);
    }
  }
  
  public int getSucCount()
  {
    return successCount;
  }
  
  public void setNeedPromptSavaToAlbum(boolean bNeedPrompt)
  {
    QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: setNeedPromptSavaToAlbum: " + needPromptSavaToAlbum + " -> " + bNeedPrompt);
    needPromptSavaToAlbum = bNeedPrompt;
  }
  
  public boolean isNeedPromptSavaToAlbum()
  {
    return needPromptSavaToAlbum;
  }
  
  public void notifyBundle(Bundle data)
  {
    setChanged();
    notifyObservers(new Object[] { Integer.valueOf(NOTIFY_BUNDLE), new Object[] { data } });
  }
  
  public void setSelectFileOver(boolean opend)
  {
    selectFileOver = opend;
  }
  
  public boolean isSelectFileOver()
  {
    return selectFileOver;
  }
  
  /**
   * Clears selectFileOver when the select-file-over broadcast arrives; setting it to true is left
   * to callers of setSelectFileOver.
   */
  private BroadcastReceiver selectFileReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      if ("com.tencent.qlink.selectfileover".equalsIgnoreCase(intent.getAction())) {
        setSelectFileOver(false);
      }
    }
  };
  
  /**
   * A separate Observable for dialog events, so DlgListener instances never see the main event
   * stream.
   */
  private ChangeNotifier dlgObservable = new ChangeNotifier();
  
  public void addDlgListener(DlgListener dlgListener)
  {
    dlgObservable.addObserver(dlgListener);
  }
  
  public void removeDlgListener(DlgListener dlgListener)
  {
    dlgObservable.deleteObserver(dlgListener);
  }
  
  /**
   * Observers expect data to be an Object[] of params matching the type; see DlgListener.
   */
  public void notifyDlgListeners(int type, Object data)
  {
    dlgObservable.notifyObservers(new Object[] { Integer.valueOf(type), data });
  }
  
  /**
   * Both broadcasts carry a permission, so only receivers holding it get them.
   */
  public void sendFinishWorkingBroadcast()
  {
    Intent intent = new Intent("com.tencent.qlink.finishworkingdlg");
    app.getApp().sendBroadcast(intent, "com.qidianpre.permission");
  }
  
  public void sendFinishBroadcast()
  {
    Intent intent = new Intent("com.tencent.qlink.finishdlg");
    app.getApp().sendBroadcast(intent, "com.qidianpre.permission");
  }
  
  /**
   * Shows at most one dialog; a null activity or an existing dialog returns early. Send mode wires
   * okListener and cancelListener to two buttons. Receive mode uses cancelListener1 alone, with
   * the same text on both buttons. Any other mode, such as 0 after stopWork, shows nothing. The
   * message includes getPeerDisplayName.
   */
  public void showDialog(QlinkBaseActivity activity, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener cancelListener1, DialogInterface.OnDismissListener dismissListener)
  {
    if (activity == null) {
      return;
    }
    if (workDialog != null) {
      return;
    }
    String peerNick = getPeerDisplayName();
    if (getWorkState().mMode == MODE_SEND)
    {
      String msg = activity.getResources().getString(2131697704) + peerNick + activity.getResources().getString(2131697705);
      
      workDialog = DialogUtil.createCustomDialog(activity, 230, activity.getResources().getString(2131697572), msg, activity.getResources().getString(2131697706), activity.getResources().getString(2131697707), okListener, cancelListener);
    }
    else if (getWorkState().mMode == MODE_RECEIVE)
    {
      String msg = peerNick + activity.getResources().getString(2131697703);
      workDialog = DialogUtil.createCustomDialog(activity, 230, activity.getResources().getString(2131697572), msg, activity.getResources().getString(2131697702), activity.getResources().getString(2131697702), cancelListener1, null);
    }
    if (workDialog != null)
    {
      // Wraps the caller's dismiss listener so that workDialog is cleared first, letting the next
      // showDialog create a new dialog.
      workDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        public void onDismiss(DialogInterface dialog)
        {
          workDialog = null;
          if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
          }
        }
      });
      workDialog.show();
    }
  }
  
  /**
   * Does nothing when no dialog is showing.
   */
  public void dismissDialog()
  {
    if (workDialog != null)
    {
      workDialog.dismiss();
      workDialog = null;
    }
  }
  
  public void markShareEntry()
  {
    shareEntry = true;
  }
  
  public void resetShareEntry()
  {
    shareEntry = false;
  }
  
  public boolean isReceiving()
  {
    return getWorkState().mMode == MODE_RECEIVE;
  }
  
  public void setKeepScreenOn(boolean on)
  {
    if (on) {
      acquireKeepLock();
    } else {
      releaseKeepLock();
    }
  }
  
  /**
   * Scans the engine messages for the first one with STATUS_RECV_CANCELLED and decides from that
   * message alone: 2 if its error code is ERROR, otherwise 1. Returns 0 when the list is null,
   * empty or has no cancelled message. Example: [done, cancelled(no error), cancelled(ERROR)]
   * gives 1, because the scan stops at the first cancelled message.
   */
  public int getTransStatus()
  {
    int rt = 0;
    List<QlinkMessage> msgList = app.getLogicEngine().getMessages();
    if ((msgList == null) || (msgList.size() == 0)) {
      return rt;
    }
    Iterator<QlinkMessage> iterator = msgList.iterator();
    while (iterator.hasNext())
    {
      QlinkMessage msg = iterator.next();
      if (QlinkMessage.Status.STATUS_RECV_CANCELLED == msg.getState())
      {
        rt = 1;
        if (QlinkMessage.ErrCode.ERROR != msg.getErrorCode()) {
          break;
        }
        rt = 2; return rt;
      }
    }
    return rt;
  }
  
  /**
   * Public fields written by recordMsgsOnStop and read by pages after a stop; one instance is
   * reused across sessions.
   */
  public static class RecordInfoOnStop
  {
    public List<QlinkMessage> messages = new LinkedList<>();
    public long totalBytes = 0L;
    public long speed = 0L;
    public int successCount = 0;
    public int transCount = 0;
    public int progress = 0;
  }
  
  /**
   * Base observer for this class's events. update may arrive on any thread but always dispatches
   * on the main thread, and subclasses override only the hooks they need.
   */
  public static class Cb
    implements Observer
  {
    public final void update(Observable observable, final Object data)
    {
      if (data == null)
      {
        QlinkAppUtil.Log.error(QlinkLoyalObs.TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: update data = null");
        
        return;
      }
      Looper mainLoop = Looper.getMainLooper();
      // Posts to the main Looper when called from another thread, so the hooks may touch views.
      if (Thread.currentThread() != mainLoop.getThread()) {
        new Handler(mainLoop).post(new Runnable()
        {
          public void run()
          {
            Cb.this.dispatch(data);
          }
        });
      } else {
        dispatch(data);
      }
    }
    
    private final void dispatch(Object data)
    {
      // Expects Object[]{Integer event, Object[] params}; any other shape throws
      // ClassCastException. Codes with no case, such as NOTIFY_PAIR, are ignored.
      Object[] objs = (Object[])data;
      int event = ((Integer)objs[0]).intValue();
      Object[] params = (Object[])objs[1];
      switch (event)
      {
      case NOTIFY_USER_INFO: 
        onUserInfoChanged((QlAndQQInterface.UserInfo)params[0]);
        break;
      case NOTIFY_DIALOG_CLICK: 
        onDialogClicked((QlAndQQInterface.DailogClickInfo)params[0]);
        break;
      case NOTIFY_FILE_SUCCESS: 
        onFileTransferred((QlAndQQInterface.InsertFMFileInfo)params[0]);
        break;
      case NOTIFY_SCREEN: 
        boolean on = ((Boolean)params[0]).booleanValue();
        onScreenChanged(on);
        break;
      case NOTIFY_BACKGROUND: 
        onBackground();
        break;
      case NOTIFY_FOREGROUND: 
        onForeground();
        break;
      case NOTIFY_HEAD_PATH: 
        onHeadPathChanged((String)params[0], (String)params[1]);
        break;
      case NOTIFY_BUNDLE: 
        onBundleChanged((Bundle)params[0]);
        break;
      case EVENT_TRANS_COUNT: 
        onTransCountChanged(((Integer)params[0]).intValue());
      }
    }
    
    protected void onUserInfoChanged(QlAndQQInterface.UserInfo userInfo) {}
    
    protected void onDialogClicked(QlAndQQInterface.DailogClickInfo clickInfo) {}
    
    protected void onFileTransferred(QlAndQQInterface.InsertFMFileInfo fileInfo) {}
    
    protected void onScreenChanged(boolean isOn) {}
    
    protected void onBackground() {}
    
    protected void onForeground() {}
    
    protected void onHeadPathChanged(String uin, String path) {}
    
    protected void onBundleChanged(Bundle data) {}
    
    protected void onTransCountChanged(int transCount) {}
  }
  
  /**
   * Listener for notifyDlgListeners. Event 2 carries a dialog id; event 1 carries a dialog id and
   * an action type, all as Integers. Unlike Cb, it runs on the notifying thread.
   */
  public static class DlgListener
    implements Observer
  {
    public void update(Observable observable, Object data)
    {
      Object[] objs = (Object[])data;
      int event = ((Integer)objs[0]).intValue();
      Object[] params = (Object[])objs[1];
      switch (event)
      {
      case 2: 
        int dialogId = ((Integer)params[0]).intValue();
        onEvent(dialogId);
        break;
      case 1: 
        int clickedDialogId = ((Integer)params[0]).intValue();
        int actionType = ((Integer)params[1]).intValue();
        onEventPair(clickedDialogId, actionType);
      }
    }
    
    protected void onEvent(int dialogId) {}
    
    protected void onEventPair(int dialogId, int actionType) {}
  }
  
  /**
   * notifyObservers is overridden to call setChanged first, so every notifyDlgListeners call
   * reaches the observers; a plain Observable would drop it.
   */
  class ChangeNotifier
    extends Observable
  {
    public void notifyObservers(Object arg)
    {
      setChanged();
      super.notifyObservers(arg);
    }
  }
}
