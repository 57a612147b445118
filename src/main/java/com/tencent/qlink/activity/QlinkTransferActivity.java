/*
 * Drives the screen for one file-transfer session with a single peer, named by the _UIN_ intent
 * extra, in send mode (_MODE_ 1) or receive mode. onCreate registers engineListener with the logic
 * engine, and uiCallback and dlgListener with the loyal obs; onDestroy removes all three. Those
 * callbacks feed three things: showUi, which switches header panels and bottom buttons;
 * updateTransferProgress, which fills the size, speed, progress and count header; and the lazily
 * built file list adapter. Modal dialogs live in fields that are non-null only while shown, and
 * wrapper dialogs are tracked by integer IDs. Most ways out stop the work and open another
 * activity before finishing, and a 30-second handler task can stop idle work after the app goes to
 * the background or the screen turns off.
 */
package com.tencent.qlink.activity;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mobileqq.filemanager.settings.FMSettingInterface;
import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.mobileqq.utils.QQCustomDialog;
import com.tencent.qidian.language.LanguageUtils;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.adapter.QlinkTransferFilesAdapter;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qlink.engine.QlinkLogicEngineListenser;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUIUtil;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qlink.widget.QlinkDialogWrapper;
import com.tencent.qlink.widget.QlinkRecvStoreGuideDialog;
import com.tencent.qlink.widget.QlinkXListView;
import com.tencent.widget.XListView;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.QlinkAgentActivity;
import cooperation.qlink.QlinkStandardDialogActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;

/**
 * Relies on members not declared here and therefore inherited from QlinkBaseActivity: appInterface
 * (access to the logic engine and the loyal obs), leftView, centerView, titleDivider,
 * initTitleBar, setContentViewNoTitle, isInQQPage and the setScreenOn that this class overrides.
 */
public class QlinkTransferActivity extends QlinkBaseActivity {
    /**
     * The UI_STATE_* constants are the modes showUi switches between, and they only need to
     * differ. Because uiState starts at UI_STATE_PREPARING, a first showUi(UI_STATE_PREPARING)
     * returns at the same-state guard and leaves the layout as inflated.
     */
    private static final int UI_STATE_CONNECTING = 1;
    private static final int UI_STATE_DISCONNECTED = 5;
    private static final int UI_STATE_FAILED = 3;
    private static final int UI_STATE_PREPARING = 0;
    private static final int UI_STATE_TRANSFERRING = 4;

    private static final int UI_STATE_BUSY = 6;
    private static final int UI_STATE_CONNECTED = 2;
    private static String TAG = "QlinkTransferActivity";
    /**
     * Last mode applied by showUi. It is compared on each call so that repeated engine events with
     * the same state do not rebuild buttons and colors.
     */
    private int uiState = UI_STATE_PREPARING;
    private View headerView;
    /**
     * Screen Y of layoutHeader, taken the first time the window gains focus. Zero means not yet
     * measured: the scroll fade then does nothing, and the touch interceptor compares against 0.
     */
    private int windowTop = 0;
    private float maxHeaderDensity = 60.0f;
    /**
     * Becomes true on the first focus gain and stays true. Until then, a store guide requested by
     * onMessagesReceived is parked in pendingStoreGuide.
     */
    private boolean windowFocused = false;
    /**
     * From the _RECV_MEDIAFILE_ extra. It is consumed on the first focus gain, which calls
     * onRecvMediaDone once and clears it.
     */
    private boolean recvMediaPending = false;
    /**
     * Latch set by maybeShowStoreGuide so the guide is considered at most once per activity
     * instance, even when the stored count already blocks it.
     */
    private boolean storeGuideShown = false;
    /**
     * From the _FROM_QLINK_START_ extra. It is forwarded to the send activity, and it decides
     * whether onBackEvent goes through finishToDefault and whether finishToDefault attaches
     * friend-add extras.
     */
    private boolean fromQlinkStart = false;

    /**
     * Peer identifier from the _UIN_ extra. Code here calls uin.equalsIgnoreCase and
     * Long.valueOf(uin), so the extra must be present and numeric; Long.valueOf throws
     * NumberFormatException otherwise.
     */
    private String uin;
    /**
     * True when the _MODE_ extra is 1, and fixed for the activity's life. It decides titles, which
     * bottom buttons appear, dialog texts, and whether reconnect or receive-default follows a lost
     * connection.
     */
    private boolean sendMode;
    private boolean fromSearchPage;
    private boolean fromBackgroundStart;
    /**
     * Display name shown in the title. It is replaced by onUserInfoChanged and passed on to
     * startSend and to the friend-add extras.
     */
    private String peerNick;

    /**
     * Each dialog field is non-null only while its dialog is up. The code that shows one returns
     * early when the field is set, and the matching dismiss method dismisses it and nulls the
     * field, so calling it again does nothing.
     */
    private QQCustomDialog stopSendDialog;
    private QQCustomDialog disconnectDialog;
    private QQCustomDialog connFailedDialog;
    private QQCustomDialog peerBusyDialog;
    private QQCustomDialog sendMoreDisconnDialog;
    private QQCustomDialog transDisconnDialog;
    private QQCustomDialog backConfirmDialog;
    private QQCustomDialog recvingWillSendDialog;
    private QlinkRecvStoreGuideDialog storeGuideDialog;
    private QQCustomDialog sendToOtherDialog;

    /**
     * Looked up in initViews. The views taken from headerView live in the list header; the rest
     * come from the activity layout.
     */
    private QlinkXListView listView;
    private RelativeLayout layoutTop;
    private RelativeLayout layoutHeader;
    private RelativeLayout layoutTransferring;
    private RelativeLayout layoutConnectionState;
    private RelativeLayout layoutShortcutTip;

    private LinearLayout digitsContainer;
    /**
     * Four slots that each show one character of the transferred size. updateFileSizeUi fills them
     * from index 3 leftwards and hides unused slots on the left.
     */
    private ImageView[] digitImages;
    private TextView tvSpeedValue;
    private TextView tvSpeedUnit;
    private TextView tvRateUnit;
    private ProgressBar progressBar;
    private TextView tvFileCount;
    private TextView tvSendModeTitle;
    private TextView tvStatusText;
    private TextView tvActionButton;

    private LinearLayout layoutFailed;
    private LinearLayout layoutConnecting;
    private TextView failedText;
    private TextView tvConnectStatus;

    private TextView btnStopSend;
    private TextView btnAddFiles;
    private TextView tvHint;

    private TextView btnCancelTransfer;
    private TextView btnSendMore;
    private TextView btnSendFiles;

    /**
     * Built once by initFileListIfNeeded. Null means the list has not been built yet, which
     * happens when the engine returned no message list.
     */
    private QlinkTransferFilesAdapter filesAdapter;
    /**
     * Paths from the last page-3 bundle in onBundleChanged, used once the user answers the
     * transfer or send-mode wrapper dialog. Bundle.getStringArrayList gives null when the key is
     * missing, which sendRecvFiles tolerates.
     */
    private ArrayList<String> filePaths = new ArrayList<>();

    /**
     * IDs returned by QlinkDialogWrapper.start for the three wrapper dialogs, or NO_DIALOG_ID when
     * none is open. A set ID blocks opening the same dialog again.
     */
    private int transferDialogId = NO_DIALOG_ID;
    private int sendModeDialogId = NO_DIALOG_ID;
    private int recvModeDialogId = NO_DIALOG_ID;
    /**
     * Count from string_beforeshare_selectedfile_count, read first from the intent and later from
     * the bundle. Above zero, it switches showTransferDialog to the message that names the count.
     */
    private int selectedFileCount = 0;
    private String urlData;
    private Timer timer = null;
    /**
     * True while an FMSettings move started by moveTmpFiles is outstanding. Each of its callbacks
     * clears it, and a second move request returns early while it is set.
     */
    private boolean movingFiles = false;
    /**
     * Makes onResume's leftover-bundle check run only on the first resume of this instance.
     */
    private boolean resumedOnce = false;
    /**
     * From _MANUAL_RECV_. When true, onCreate starts the connection and sends initialFilePaths
     * itself, and only then do onUsersFound and onPeerNotFound act.
     */
    private boolean manualRecv = false;
    /**
     * Replaced in onCreate by the string_filepaths extra, which is null when absent. The manual
     * branch iterates it, so that mode needs the extra.
     */
    private ArrayList<String> initialFilePaths = new ArrayList<>();
    /**
     * Created in onCreate on the main thread, before the observers are registered, since engine
     * callbacks post to it. It also runs the stop timer.
     */
    private Handler handler;
    /**
     * Pending stop task, or null. Being non-null is what marks the timer as set, so startStopTimer
     * does not queue a second one and cancelStopTimer knows what to remove.
     */
    private Runnable stopTimerTask;
    /**
     * Set when the last transfer ends before the window has focus, so that the store guide is
     * shown from onWindowFocusChanged instead.
     */
    private boolean pendingStoreGuide = false;
    private BroadcastReceiver shortcutReceiver;
    /**
     * Set at the end of onDestroy. The show* dialog methods check it along with isFinishing, so
     * late callbacks and delayed runnables do not open dialogs on a destroyed activity.
     */
    private boolean destroyed = false;

    /**
     * btnStopSend carries one of two labels: setSendModeButtons gives it string 2131697733, and
     * setBottomButtonsForState gives it 2131697538. The click is routed by comparing the current
     * text with those two strings, so the behavior follows the last button set applied by showUi.
     * Any other text is only logged.
     */
    private View.OnClickListener stopSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sContinueText = QlinkTransferActivity.this.getString(2131697538);
            String sExitText = QlinkTransferActivity.this.getString(2131697733);
            String str = btnStopSend.getText().toString();
            // Label from setBottomButtonsForState, shown after the session has failed, gone busy
            // or disconnected: go to the send-more flow.
            if (sContinueText.equalsIgnoreCase(str)) {
                openSendMore();
                return;
            } else if (sExitText.equalsIgnoreCase(str)) {
                // A dialog is already up, and a second tap must not create another one.
                if (stopSendDialog != null) {
                    return;
                }
                // The first listener confirms: it reports the action, stops the work and switches
                // to the disconnected mode, which also relabels this button. The second listener
                // only closes the dialog.
                stopSendDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, QlinkTransferActivity.this.getString(2131697570), QlinkTransferActivity.this.getString(2131697558),
                        2131697550, 2131697552, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 点击确认
                                QlinkProxyForQQ.getInstance().reportAction("0X8004766", 1);
                                dismissStopSendDialog();
                                appInterface.getLoyalObs().stopWork();
                                showDisconnectedUi();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismissStopSendDialog();
                            }
                        });

                // Clears the field when the dialog closes by any route, including back or a touch
                // outside. Once the field is null, the repeated dismiss call does nothing.
                stopSendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dismissStopSendDialog();
                    }
                });
                stopSendDialog.show();
            } else {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: mStopSendBtn errshowtxt: " + str);
            }
        }
    };

    /**
     * Adds more files only while the engine's processor state is 5, 2 or 4. In any other state,
     * the reconnect dialog from showSendMoreDisconnDialog is shown instead.
     */
    private View.OnClickListener addFilesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QlinkProxyForQQ.getInstance().reportAction("0X8004765", 1);
            if (5 == appInterface.getLogicEngine().getProcessorState()
                    || 2 == appInterface.getLogicEngine().getProcessorState()
                    || 4 == appInterface.getLogicEngine().getProcessorState()) {
                // The setScreenOn override also cancels any pending stop timer, so leaving for the
                // file manager does not let the idle stop fire.
                setScreenOn(true);
                QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this, uin, 0, false, 0);
            } else {
                showSendMoreDisconnDialog();
            }
        }
    };

    /**
     * Cancel button of receive mode while the session is active. It follows the same confirm
     * pattern as the stop-send dialog, with its own field and message.
     */
    private View.OnClickListener disconnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (disconnectDialog != null) {
                return;
            }

            // Confirming reports the action, stops the work and switches to the disconnected mode.
            // The second listener only closes.
            disconnectDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, QlinkTransferActivity.this.getString(2131697570), QlinkTransferActivity.this.getString(2131697557),
                    2131697550, 2131697552, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 点击确认
                            QlinkProxyForQQ.getInstance().reportAction("0X8004768", 1);
                            dismissDisconnectDialog();
                            appInterface.getLoyalObs().stopWork();
                            showDisconnectedUi();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissDisconnectDialog();
                        }
                    });

            disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dismissDisconnectDialog();
                }
            });
            disconnectDialog.show();
        }
    };

    /**
     * Shown by setBottomButtonsForState in receive mode. It is clickable only when hasRecvFiles
     * found a finished file at that time.
     */
    private View.OnClickListener sendMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openSendMore();
        }
    };
    /**
     * string_from value of the last page-3 bundle, or -1 when absent. It is passed to
     * startSendActivity when the transfer dialog leads to a new send.
     */
    private int fromType;

    /**
     * Opens the file manager with 333 when the work state's mForIphone flag is set, and 666
     * otherwise. These are the same numbers onActivityResult accepts as result codes for a list of
     * picked files, where 333 turns on the _INIT_SEND_IOS_ extra.
     */
    private View.OnClickListener sendFilesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setScreenOn(true);
            if (appInterface.getLoyalObs().getWorkState().mForIphone) {
                QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this,
                        uin, 333, false, 0);
            } else {
                QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this,
                        uin, 666, false, 0);
            }
            QlinkProxyForQQ.getInstance().reportAction("0X800566A", 1);
        }
    };

    /**
     * The row's tag is the adapter's ItemViewHolder, whose message is the clicked transfer. Only a
     * message in STATUS_SUCCESS opens QlinkAgentActivity with what=1 and its session id, under
     * REQUEST_CODE_PICK_FILE, so the answer comes back to that branch of onActivityResult. The
     * action is reported for every click.
     */
    private View.OnClickListener fileItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            QlinkTransferFilesAdapter.ItemViewHolder v = (QlinkTransferFilesAdapter.ItemViewHolder)view.getTag();
            QlinkMessage message = v.message;
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: click fileItem.sessionid" + message.getMsgId());
            if (QlinkMessage.Status.STATUS_SUCCESS == message.getState()) {
                Intent i = new Intent(appInterface.getApp().getApplicationContext(), QlinkAgentActivity.class);
                i.putExtra("what", 1);
                i.putExtra("param.sessionid", message.getMsgId());
                startActivityForResult(i, REQUEST_CODE_PICK_FILE);
                setScreenOn(true);
            } else {
                QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: click fileItem. is not suc. sessionid" + message.getMsgId());
            }
            QlinkProxyForQQ.getInstance().reportAction("0X800476B", 1);
        }
    };

    /**
     * Receives logic-engine events for the whole life of the activity: it is added in onCreate and
     * removed in onDestroy. Each callback maps an event onto showUi, the progress header, the file
     * list or a dialog.
     */
    private QlinkLogicEngineListenser engineListener = new QlinkLogicEngineListenser() {
        @Override
        public void onConnected() {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedSuccess");
            showConnectedUi();
        }

        @Override
        public void onConnectFailed(int errCode) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedFailed:" + errCode);
            showConnectFailedUi();
        }

        @Override
        public void onDisconnected(long uin) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onDisConnected:");

            // The disconnected mode is applied at once, before the engine handles the disconnect,
            // so the bottom buttons switch to their after-session labels whatever dialog follows.
            showUi(UI_STATE_DISCONNECTED);
            appInterface.getLogicEngine().handleDisconnect();
            // The engine tells its newest observer first: the check runs once the state holder has
            // moved the work state to 33.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Picks the dialog text from getTransStatus. For 1, the text depends on
                    // sendMode; for 2, a dialog appears only in send mode; any other value uses
                    // one generic text. There is no dialog at all unless the work state is 33.
                    if (33 == appInterface.getLoyalObs().getWorkState().mState) {
                        if (1 == appInterface.getLoyalObs().getTransStatus()) {
                            if (sendMode) {
                                showTransDisconnDialogWithText(getString(2131697649));
                            } else {
                                showTransDisconnDialogWithText(getString(2131697650));
                            }
                        } else if (2 == appInterface.getLoyalObs().getTransStatus()) {
                            if (sendMode) {
                                showTransDisconnDialogWithText(getString(2131697648));
                            }
                        } else {
                            showTransDisconnDialogWithText(getString(2131697630));
                        }
                    }
                }
            });
        }

        // Runs for both new and changed messages. When isNewOrChanged is set, receive mode may
        // show toasts and the save-to-album prompt. Then the list is built if needed, and the mode
        // is set from the engine's file count, where zero leads to the disconnected mode. Progress
        // is refreshed on the next loop pass, and added messages are appended to an adapter that
        // already existed.
        @Override
        public void onMessagesReceived(boolean isNewOrChanged, ArrayList<QlinkMessage> addMsg) {
            boolean isFileListInited = false;
            int numOfAdds = 0;
            // A null addMsg counts as zero additions.
            if (null != addMsg) {
                numOfAdds = addMsg.size();
            }
            if (isNewOrChanged) {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged addmsg size:" + numOfAdds);
                if (!sendMode) {
                    boolean hasVideoOrPic = false;

                    // hasVideoOrPic is set only by this page check, not by the file types. When it
                    // is set, the save-to-album toast below waits 3000 ms after this toast.
                    if (isInQQPage()) {
                        QlinkUIUtil.showToast(2131697664, 3);
                        hasVideoOrPic = true;
                    }

                    // The save-to-album prompt needs three conditions: the loyal obs flag set, the
                    // app in the foreground, and isInQlink() true.
                    if (appInterface.getLoyalObs().isNeedPromptSavaToAlbum()
                            && !appInterface.isInBackground()
                            && appInterface.getLoyalObs().isInQlink()) {
                        boolean show = false;
                        if (addMsg != null) {
                            for (QlinkMessage message : addMsg) {
                                QlinkMessage.NBFileSendInfo fileSendInfo = message.getFileInfo();
                                if (fileSendInfo == null) {
                                    continue;
                                }
                                // Files whose FileManagerUtil.getFileType is 0 or 2 trigger the
                                // prompt. Messages without file info are skipped, and the first
                                // match ends the scan.
                                int fType = FileManagerUtil.getFileType(fileSendInfo.getFileName());
                                if (fType == 0 ||
                                        2 == fType) {
                                    show = true;
                                    break;
                                }
                            }
                        }
                        // The stored save-to-album count must be below 3. onRecvMediaDone raises
                        // it and clears the loyal obs flag checked above.
                        if (show && QlinkSharedPref.getInstance().getSaveToAlbumCount() < 3) {
                            if (hasVideoOrPic) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        QlinkTransferActivity.this.onRecvMediaDone();
                                    }
                                }, 3000);
                            } else {
                                QlinkTransferActivity.this.onRecvMediaDone();
                            }
                        }
                    }
                }
            }
            // Records whether the adapter existed before this call. addMsg entries are appended
            // below only in that case, since an adapter built just now is filled from the engine's
            // getMessages() list instead.
            if (filesAdapter != null) {
                isFileListInited = true;
            } else {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged mTransferFilesAdapter=null");
            }

            initFileListIfNeeded(); // make sure shown list is up to date

            if (filesAdapter == null) {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onMessageStoreChanged init failed mTransferFilesAdapter=null");
                return;
            }

            // No file is left in transfer. The code shows the disconnected mode, closes the stop,
            // cancel and back-confirm dialogs, and offers the store guide, or defers it until the
            // window first gains focus.
            if (0 == appInterface.getLogicEngine().getFileCount()) {
                showDisconnectedUi();
                dismissStopSendDialog();
                dismissDisconnectDialog();
                dismissBackConfirmDialog();
                if (windowFocused) {
                    // Skips the guide when the activity is already finishing.
                    if (!isFinishing()) {
                        maybeShowStoreGuide();
                    }
                } else {
                    pendingStoreGuide = true;
                }
            } else {
                // Files are still moving, so any pending idle stop is cancelled and the
                // transferring mode is shown.
                cancelStopTimer();
                showUi(UI_STATE_TRANSFERRING);
            }

            // In service state 1, progress is not refreshed. The engine tells its newest observer
            // first: the progress is read once the state holder has counted the event.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (1 != appInterface.getLoyalObs().getWorkState().mState) {
                        updateTransferProgress();
                    }
                }
            });

            if (null != addMsg && addMsg.size() > 0 && isFileListInited) {
                filesAdapter.addMessages(addMsg);
            }

            // Runs even when nothing was appended, so state changes of messages already listed are
            // redrawn.
            filesAdapter.notifyDataSetChanged();
            if (isNewOrChanged) {
                refreshList();
            }
        }

        // Enters busy mode, refreshes the header from the engine and shows the busy dialog, whose
        // confirm stops the work and returns to the default screen.
        @Override
        public void onPeerBusy() {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onConnectedPeerBusy:");
            showUi(UI_STATE_BUSY);
            updateTransferProgress();
            showPeerBusyDialog();
        }

        // Shows the no-space toast and hands the leftover temporary files, from keys tmpfile_list
        // and tmpfile_size, to moveTmpFiles. A null bundle gives a null list and size 0;
        // moveTmpFiles then returns at once, so only the toast remains.
        @Override
        public void onNoSpace(Bundle bundle) {
            QlinkUtil.showQlinkToastShort(appInterface, 2131697636);

            ArrayList<String> tmpFiles = null;
            if (bundle != null) {
                tmpFiles = bundle.getStringArrayList("tmpfile_list");
            }
            long tmpSize = 0;
            if (bundle != null) {
                tmpSize = bundle.getLong("tmpfile_size", 0);
            }

            moveTmpFiles(tmpFiles, tmpSize);
        }

        // Expects a non-empty set, since the log line reads its first element. In manual mode,
        // once the peer's uin is among the found users, startSend is called with the current
        // peerNick; otherwise nothing happens.
        @Override
        public void onUsersFound(Set<Long> uinSet) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onUserCome: firstUin:" + uinSet.iterator().next());
            if (manualRecv) {
                if (uinSet.contains(Long.valueOf(uin))) {
                    appInterface.getLoyalObs().startSend(false, uin, peerNick);
                }
            }
        }

        // Manual mode only. State 21 is the work state onCreate sets when it starts a manual
        // connection, so failing to find the peer then shows the failed mode.
        @Override
        public void onPeerNotFound(String expectUin) {
            if (manualRecv) {
                if (21 == appInterface.getLoyalObs().getWorkState().mState) {
                    showConnectFailedUi();
                }
            }
        }
    };

    /**
     * Callbacks from the loyal obs, registered in onCreate and removed in onDestroy.
     */
    private QlinkLoyalObs.Cb uiCallback = new QlinkLoyalObs.Cb() {
        @Override
        public void onDialogClicked(QlAndQQInterface.DailogClickInfo clickInfo) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onUserClickDailog: type:" + clickInfo.type);
            // Dialog click type 4 closes this page without a transition animation; other types are
            // only logged.
            if (clickInfo.type == 4) {
                overridePendingTransition(0, 0);
                finish();
            }
        }

        @Override
        public void onUserInfoChanged(QlAndQQInterface.UserInfo userInfo) {
            if (userInfo == null) {
                return;
            }

            // Accepts the update only for this page's peer, compared ignoring case, and only when
            // it carries a nick. A null userInfo or a different uin is ignored.
            if (uin.equalsIgnoreCase(userInfo.uin)
                    && userInfo.nick != null) {
                centerView.setText(userInfo.nick);
                peerNick = userInfo.nick;
            }
        }

        // Any inserted file marks received files as unread through setHasRecvFileUnread(true).
        @Override
        public void onFileTransferred(QlAndQQInterface.InsertFMFileInfo fmFileInfo) {
            notifyFileInserted(true);
        }

        // Going to the background with nothing in transfer starts the 30-second stop timer, unless
        // isInQQPage() is true, in which case the event is only logged. While files are still in
        // transfer, nothing is done.
        @Override
        public void onBackground() {
            if (0 == appInterface.getLogicEngine().getFileCount()) {
                if (!isInQQPage()) {
                    QlinkProxyForQQ.getInstance().reportAction("0X800476E", 1);
                    startStopTimer();
                } else {
                    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onRunningBackground finish. but inQQpage:");
                }
            }
        }

        // Coming back to the foreground cancels a pending stop.
        @Override
        public void onForeground() {
            cancelStopTimer();
        }

        // Screen on cancels the stop timer only when the app is in the foreground. Screen off
        // starts the timer when no file is in transfer; with files in transfer, it only reports an
        // action.
        @Override
        public void onScreenChanged(boolean on) {
            if (on) {
                if (appInterface.isInBackground()) {
                    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onScreenOn ON.but is background. do nothing");
                } else {
                    cancelStopTimer();
                }
            } else {
                if (0 == appInterface.getLogicEngine().getFileCount()) {
                    startStopTimer();
                } else {
                    QlinkProxyForQQ.getInstance().reportAction("0X800476F", 1);
                }
            }
        }

        // Only bundles with _PgIndex_ 3 are handled; null or other pages return. The bundle's
        // source, paths and selected count replace the fields, then the processor state decides.
        // In 5, 2, 4, 6 or 7, old wrapper dialogs are cancelled and a new one asks the user: the
        // transfer dialog while receiving, else the send-mode dialog. In any other state the work
        // is stopped and the send activity starts directly.
        @Override
        public void onBundleChanged(Bundle resData) {
            if (resData == null) {
                return;
            }

            if (3 != resData.getInt("_PgIndex_", -1)) {
                return;
            }

            fromType = resData.getInt("string_from", -1);
            filePaths = resData.getStringArrayList("string_filepaths");
            selectedFileCount = resData.getInt("string_beforeshare_selectedfile_count", 0);

            if (5 == appInterface.getLogicEngine().getProcessorState()
                    || 2 == appInterface.getLogicEngine().getProcessorState()
                    || 4 == appInterface.getLogicEngine().getProcessorState()
                    || 6 == appInterface.getLogicEngine().getProcessorState()
                    || 7 == appInterface.getLogicEngine().getProcessorState()) {
                cancelTransferDialogs();
                if (appInterface.getLoyalObs().isReceiving()) {
                    showTransferDialog();
                } else {
                    showSendModeDialog();
                }
            } else {

                // Order: stop the current work, then hand the paths to the send activity (which
                // finishes this one), then close the loyal obs dialog.
                appInterface.getLoyalObs().stopWork();
                startSendActivity(filePaths, fromType, false);
                appInterface.getLoyalObs().dismissDialog();
            }
        }

        // A reported count of exactly 1 closes the page without animation; other counts are
        // ignored.
        @Override
        public void onTransCountChanged(int count) {
            if (count == 1) {
                overridePendingTransition(0, 0);
                finish();
            }
        }
    };

    /**
     * Routes button clicks from QlinkDialogWrapper dialogs by the ID returned at start. Each ID is
     * reset to NO_DIALOG_ID right away, so a later dialog with the same purpose can open.
     */
    private QlinkLoyalObs.DlgListener dlgListener = new QlinkLoyalObs.DlgListener() {
        // For the transfer dialog, button 1 sends the bundle's files to the connected peer in
        // processor state 5, 2, 4 or 6. In any other state, including 7, it stops the work and
        // starts a new send; other buttons only clear the ID. For the send-mode dialog, button 1
        // closes this page's dialogs, then sends or offers a reconnect by the same state test;
        // button 2 only closes. Both receive-mode buttons close all dialogs.
        @Override
        public void onEventPair(int dialogId, int button) {
            if (transferDialogId == dialogId) {
                transferDialogId = NO_DIALOG_ID;
                if (1 == button) {
                    if (5 != appInterface.getLogicEngine().getProcessorState()
                            && 2 != appInterface.getLogicEngine().getProcessorState()
                            && 4 != appInterface.getLogicEngine().getProcessorState()
                            && 6 != appInterface.getLogicEngine().getProcessorState()) {
                        appInterface.getLoyalObs().stopWork();
                        startSendActivity(filePaths, fromType, false);
                    } else {
                        sendRecvFiles();
                    }
                    // The loyal obs dialog is dismissed only after button 1, in both branches.
                    appInterface.getLoyalObs().dismissDialog();
                }
            } else if (sendModeDialogId == dialogId) {
                sendModeDialogId = NO_DIALOG_ID;
                if (1 == button) {
                    // dismissAllDialogs also sends the finish-working broadcast, before the send
                    // or the reconnect dialog follows.
                    dismissAllDialogs();
                    appInterface.getLoyalObs().dismissDialog();
                    if (5 != appInterface.getLogicEngine().getProcessorState()
                            && 2 != appInterface.getLogicEngine().getProcessorState()
                            && 4 != appInterface.getLogicEngine().getProcessorState()
                            && 6 != appInterface.getLogicEngine().getProcessorState()) {
                        showSendMoreDisconnDialog();
                    } else {
                        sendRecvFiles();
                    }
                } else if (2 == button) {
                    dismissAllDialogs();
                }
            } else if (recvModeDialogId == dialogId) {
                recvModeDialogId = NO_DIALOG_ID;
                if (1 == button) {
                    dismissAllDialogs();
                } else if (2 == button) {
                    dismissAllDialogs();
                }
            }
        }
    };

    /**
     * Reads the launch extras, registers the three listeners, builds the views and, in manual
     * mode, starts the connection and sends the chosen files. The order matters: handler must
     * exist before engine callbacks can post to it, and the views must exist before any callback
     * or the manual start calls showUi.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewNoTitle(2131428661);

        leftView.setText(2131697591);
        initTitleBar();
        titleDivider.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        // _MODE_ defaults to 0, so a missing extra means receive mode.
        int requestUiMode = intent.getIntExtra("_MODE_", 0);
        uin = intent.getStringExtra("_UIN_");
        fromSearchPage = intent.getBooleanExtra("_FROM_SEARCH_PAGE_", false);
        fromBackgroundStart = intent.getBooleanExtra("_BACKGROUND_START_", false);
        recvMediaPending = intent.getBooleanExtra("_RECV_MEDIAFILE_", false);
        fromQlinkStart = intent.getBooleanExtra("_FROM_QLINK_START_", false);
        manualRecv = intent.getBooleanExtra("_MANUAL_RECV_", false);
        initialFilePaths = intent.getStringArrayListExtra("string_filepaths");
        urlData = intent.getStringExtra("_URL_DATA_");
        selectedFileCount = intent.getIntExtra("string_beforeshare_selectedfile_count", 0);
        sendMode = requestUiMode == 1;
        handler = new Handler();
        appInterface.getLogicEngine().addObserver(engineListener);
        appInterface.getLoyalObs().addObserver(uiCallback);
        appInterface.getLoyalObs().addDlgListener(dlgListener);
        // Marks this page as the transfer page in the loyal obs; onDestroy sets it back to false.
        appInterface.getLoyalObs().setInTransPage(true);
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onCreate mUin:" + QlinkAppUtil.identityString(uin)
                + " mSendMode:" + sendMode + " mFromSearchPage" + fromSearchPage);
        initViews();

        // Manual mode starts sending to the peer with urlData, shows the connecting mode, and sets
        // work state 21 (the state onPeerNotFound checks) while copying the other work-state
        // fields. Each initial path then becomes a SendFileInfo with a fresh session id and its
        // size, and all are sent in one SendFileInfos batch.
        if (manualRecv) {
            appInterface.getLogicEngine().startSendFiles(Long.valueOf(uin), urlData);
            showUi(UI_STATE_CONNECTING);

            QlAndQQInterface.WorkState workState = new QlAndQQInterface.WorkState(appInterface.getLoyalObs().getWorkState().mWorking,
                    21, uin, appInterface.getLoyalObs().getNick(uin),
                    appInterface.getLoyalObs().getWorkState().mMode, appInterface.getLoyalObs().getWorkState().mTransferingCount, appInterface.getLoyalObs().getWorkState().mForIphone);
            appInterface.getLoyalObs().setWorkState(workState);
            QlAndQQInterface.SendFileInfos files = new QlAndQQInterface.SendFileInfos();
            files.strUin = uin;
            for (String path : initialFilePaths) {
                QlAndQQInterface.SendFileInfo fileInfo = new QlAndQQInterface.SendFileInfo();
                fileInfo.sessionid = FileManagerUtil.generateSessionId();
                fileInfo.filePath = path;
                fileInfo.fileSize = FileManagerUtil.getFileSize(path);
                files.infos.add(fileInfo);
            }
            appInterface.getLogicEngine().sendFiles(files);
        }

        // Only launches from the search page raise the stored transfer count.
        if (fromSearchPage) {
            QlinkSharedPref.getInstance().increaseTransCount();
        }
    }

    /**
     * Request code used when a finished file row opens QlinkAgentActivity; onActivityResult
     * handles its results in the 1000 branch.
     */
    private static final int REQUEST_CODE_PICK_FILE = 1000;
    /**
     * Sentinel for the three wrapper-dialog IDs, meaning no dialog is open.
     */
    private static final int NO_DIALOG_ID = -1;

    /**
     * Sets up the header tip that offers a launcher shortcut. A true result from
     * QlinkUtil.addShortcuts for this name is treated as the shortcut already existing, as its
     * toast text says, and keeps the tip hidden. Otherwise the tip is shown while the stored ask
     * count is below 3, and the count is raised each time, so it appears on at most three of these
     * calls.
     */
    private void initShortcutTip() {
        final String shortcutName = getString(2131697561);

        layoutShortcutTip = (RelativeLayout) headerView.findViewById(2131238760);
        layoutShortcutTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QlinkProxyForQQ.getInstance().reportAction("0X8004AF6", 1);
                // On a tap, an existing shortcut only gets a toast. Otherwise a launcher shortcut
                // is added and the tip hidden; 3000 ms later the check is repeated, and a success
                // toast appears if it now passes.
                if (QlinkUtil.addShortcuts(appInterface.getApp(), new String[]{shortcutName})) {
                    QlinkUIUtil.showToastText("创建快捷方式已经存在", 3);
                } else {
                    QlinkUIUtil.showToastText("开始创建快捷方式", 3);
                    QlinkUtil.addLauncherShortcut(appInterface.getApp());
                    layoutShortcutTip.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (QlinkUtil.addShortcuts(appInterface.getApp(), new String[]{shortcutName})) {
                                QlinkUIUtil.showToastText("创建快捷方式成功", 1);

                            }
                        }
                    }, 3000L);
                }
            }
        });
        // Hidden until the checks below decide to show it.
        layoutShortcutTip.setVisibility(View.GONE);

        if (QlinkUtil.addShortcuts(appInterface.getApp(), new String[] {shortcutName})) {
            return;
        }

        if (QlinkSharedPref.getInstance().getAskCount() < 3) {
            QlinkSharedPref.getInstance().increaseAskCount();
            layoutShortcutTip.setVisibility(View.VISIBLE);
            RelativeLayout layoutClose =
                    (RelativeLayout) headerView.findViewById(2131238759);
            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutShortcutTip.setVisibility(View.GONE);
                    QlinkProxyForQQ.getInstance().reportAction("0X8004AF5", 1);
                }
            });
            QlinkProxyForQQ.getInstance().reportAction("0X8004AF4", 1);
        }
    }

    private void initViews() {
        listView = (QlinkXListView) findViewById(2131233598);
        listView.setContentBackground(null, false);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with listView as the parent for layout params but not attached. addHeaderView
        // then adds it as a non-selectable row that scrolls with the list.
        headerView = layoutInflater.inflate(2131428663, listView, false);
        listView.addHeaderView(headerView, null, false);
        View footerView = layoutInflater.inflate(2131428662, listView, false);
        listView.addFooterView(footerView, null, false);
        // Needs headerView, so it runs after the header is inflated.
        initShortcutTip();

        layoutTransferring = (RelativeLayout) headerView.findViewById(2131239723);
        layoutConnectionState = (RelativeLayout) headerView.findViewById(2131239725);
        digitsContainer = (LinearLayout) headerView.findViewById(2131234964);
        digitImages = new ImageView[4];
        digitImages[0] = (ImageView) headerView.findViewById(2131234965);
        digitImages[1] = (ImageView) headerView.findViewById(2131234966);
        digitImages[2] = (ImageView) headerView.findViewById(2131234967);
        digitImages[3] = (ImageView) headerView.findViewById(2131234968);
        tvSpeedValue = (TextView) headerView.findViewById(2131236458);
        tvSpeedUnit = (TextView) headerView.findViewById(2131234969);
        tvRateUnit = (TextView) headerView.findViewById(2131236459);
        progressBar = (ProgressBar) headerView.findViewById(2131233334);
        layoutFailed = (LinearLayout) headerView.findViewById(2131239730);
        layoutConnecting = (LinearLayout) headerView.findViewById(2131239731);
        failedText = (TextView) headerView.findViewById(2131239729);
        tvConnectStatus = (TextView) headerView.findViewById(2131239732);
        tvFileCount = (TextView) headerView.findViewById(2131238619);
        tvSendModeTitle = (TextView) headerView.findViewById(2131238618);
        if (sendMode) {
            tvSendModeTitle.setText(LanguageUtils.getRString(2131697613));
        } else {
            tvSendModeTitle.setText(LanguageUtils.getRString(2131697610));
        }

        tvStatusText = (TextView) headerView.findViewById(2131239168);
        tvActionButton = (TextView) headerView.findViewById(2131234988);

        btnStopSend = (TextView) findViewById(2131239025);
        btnAddFiles = (TextView) findViewById(2131232481);
        tvHint = (TextView) findViewById(2131238911);

        btnCancelTransfer = (TextView) findViewById(2131239024);
        btnSendMore = (TextView) findViewById(2131238140);
        btnSendFiles = (TextView) findViewById(2131238627);
        layoutTop = (RelativeLayout) findViewById(2131238380);
        layoutHeader = (RelativeLayout) findViewById(2131231960);

        btnStopSend.setOnClickListener(stopSendClickListener);
        btnAddFiles.setOnClickListener(addFilesClickListener);
        btnCancelTransfer.setOnClickListener(disconnectClickListener);
        btnSendMore.setOnClickListener(sendMoreClickListener);
        btnSendFiles.setOnClickListener(sendFilesClickListener);

        // Resolves the nick. The engine's nick is taken unless it is null or just the uin; in that
        // case the loyal obs nick is tried, then the uin itself. For example, an engine nick equal
        // to the uin and no stored nick gives the uin as the title. A real engine nick is also
        // stored in the loyal obs.
        String nick = appInterface.getLogicEngine().getPeerNick(Long.valueOf(uin));
        if (null == nick || uin.equalsIgnoreCase(nick)) {
            nick = appInterface.getLoyalObs().getNick(uin);
            if (null == nick || uin.equalsIgnoreCase(nick)) {
                nick = uin;
            }
        } else {
            appInterface.getLoyalObs().setNick(uin, nick);
        }

        // Requests fresh user info. The answer reaches onUserInfoChanged, which may replace the
        // title set below.
        QlinkProxyForQQ.getInstance().getUserInfo(uin);

        centerView.setText(nick);
        peerNick = nick;

        // Resets the header to zero; updateFileSizeUi(0) shows 0.00 in MB.
        updateFileSizeUi(0);
        tvSpeedValue.setText("0.0");
        tvSpeedUnit.setText("MB");
        tvRateUnit.setText("MB/s");
        progressBar.setProgress(0);
        tvFileCount.setText("(0/0)");

        if (sendMode) {
            tvActionButton.setText(2131697614);
        } else {
            tvActionButton.setText(2131697611);
        }

        // Applies the mode for the current work state and builds the file list.
        // onWindowFocusChanged calls initUiByWorkState again on first focus.
        initUiByWorkState();
        initFileListIfNeeded();

        // On a move, intercepts only when the header sits below windowTop (dy negative). When the
        // header has scrolled above it (dy positive) or sits exactly at windowTop, and for down
        // and up events, the list keeps the event. A down event records touchStartY.
        listView.setMotionEventInterceptor(new XListView.MotionEventInterceptor() {
            @Override
            public boolean intercept(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = (int) (motionEvent.getRawY());
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        int currentY = (int) motionEvent.getRawY();
                        // getLocationOnScreen fills indices 0 and 1 with x and y.
                        int[] loc = new int[4];
                        headerView.getLocationOnScreen(loc);
                        int headerY = loc[1];
                        int dy = windowTop - headerY;
                        if (dy > 0) {
                            return false;
                        } else {
                            return dy != 0;
                        }

                    case MotionEvent.ACTION_UP:
                        return false;

                    default:
                        break;
                }
                return false;
            }

        });

        // Fades the header as it scrolls up. With step = 0.8 / (windowTop + 20), alpha = 0.2 +
        // step * (headerY + 20) runs linearly from 0.2 at headerY -20 to 1.0 at headerY windowTop;
        // any lower position gets 1.0. For windowTop 180, step is 0.004, so headerY 80 gives 0.2 +
        // 0.004 * 100 = 0.6. Above -20 the alpha is left as last set.
        listView.setScrollChangedLis(new QlinkXListView.IScrollChangedLis() {
            @Override
            public void onScrolled(int i, int i2, int i3, int curY) {
                // Nothing to do until onWindowFocusChanged has measured windowTop.
                if (windowTop <= 0) return;

                float maxHeaderDensity = 0.8f;
                float scrollHeaderStep = maxHeaderDensity / (windowTop + 20);
                final float scrollHeaderMinDensity = 0.2f;
                if (headerView != null) {
                    int[] loc = new int[4];
                    headerView.getLocationOnScreen(loc);
                    int headerY = loc[1];
                    if (headerY >= -20) {
                        if (headerY <= windowTop) {
                            float alpha = scrollHeaderMinDensity + scrollHeaderStep * (headerY + 20);
                            setHeaderAlpha(alpha);
                        } else {
                            setHeaderAlpha(1.0f);
                        }
                    }
                }
            }

        });
    }

    private int touchStartY;

    /**
     * View.setAlpha needs API 11 (HONEYCOMB), so older platforms get no alpha change.
     */
    private void setHeaderAlpha(float alpha) {
        if (headerView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                headerView.setAlpha(alpha);
            }
        }
    }

    /**
     * Measures windowTop at a focus gain while it is still 0; a header at screen Y 0 leaves it 0,
     * so it is measured again next time. The first focus gain also re-applies the work-state mode
     * now that layout is done, and shows a store guide deferred by onMessagesReceived. A pending
     * received-media prompt runs on the first focus gain after the flag is set.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (windowTop == 0 && hasFocus) {
            if (layoutHeader != null) {
                int[] loc = new int[4];
                layoutHeader.getLocationOnScreen(loc);
                windowTop = loc[1];
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onWindowFocusChanged:" + loc[1]);
            }
        }

        if (!windowFocused && hasFocus) {
            windowFocused = true;
            initUiByWorkState();

            if (pendingStoreGuide) {
                maybeShowStoreGuide();
                pendingStoreGuide = false;
            }
        }

        if (recvMediaPending && hasFocus) {
            recvMediaPending = false;
            onRecvMediaDone();
        }
    }

    /**
     * Maps the loyal obs work state onto a UI mode: 1 preparing, 21 connecting, 22 connected, 23
     * transferring, 31 and 33 disconnected, 32 failed, 34 busy. States 23, 31, 33 and 34 also
     * refresh the header. State 33 in send mode adds the reconnect dialog, 32 shows the failed
     * dialog only for a send-mode launch from the search page, and 34 shows the busy dialog. Other
     * values are logged.
     */
    private void initUiByWorkState() {
        int state = appInterface.getLoyalObs().getWorkState().mState;
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: initUI_ByWorkState:" + state);

        switch (state) {
            case 1:
                showUi(UI_STATE_PREPARING);
                break;
            case 21:
                showUi(UI_STATE_CONNECTING);
                break;
            case 22:
                showUi(UI_STATE_CONNECTED);
                break;
            case 23:
                showUi(UI_STATE_TRANSFERRING);
                updateTransferProgress();
                break;
            case 31:
                showUi(UI_STATE_DISCONNECTED);
                updateTransferProgress();
                break;
            case 33:
                showUi(UI_STATE_DISCONNECTED);
                updateTransferProgress();
                if (sendMode) {
                    showSendMoreDisconnDialog();
                }
                break;
            case 32:
                showUi(UI_STATE_FAILED);
                if (fromSearchPage) {
                    if (sendMode) {
                        showConnFailedDialog();
                    }
                }
                break;
            case 34:
                showUi(UI_STATE_BUSY);
                updateTransferProgress();
                showPeerBusyDialog();
                break;
            default:
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: initUI_ByWorkState. unkonw state: " + state);
                break;
        }
    }

    /**
     * Fills the header from the loyal obs snapshot getRecordInfoOnStop instead of the live engine:
     * size, speed, progress and the (done/total) count, where total is the snapshot's message
     * count. It forces the disconnected mode first and, unlike updateTransferProgress, leaves the
     * action button text alone.
     */
    private void updateBackgroundProgress() {
        showUi(UI_STATE_DISCONNECTED);
        long fTotalSize = appInterface.getLoyalObs().getRecordInfoOnStop().totalBytes;
        long fSpeed = appInterface.getLoyalObs().getRecordInfoOnStop().speed;
        int busyCount = appInterface.getLoyalObs().getRecordInfoOnStop().transCount;
        int progress = appInterface.getLoyalObs().getRecordInfoOnStop().progress;
        List<QlinkMessage> files = appInterface.getLoyalObs().getRecordInfoOnStop().messages;
        int totalCount = 0;
        if (files != null) {
            totalCount = files.size();
        }
        int completedCount = appInterface.getLoyalObs().getSucCount();
        updateFileSizeUi(fTotalSize);
        tvSpeedValue.setText(QlinkUtil.formatSizeInMb(fSpeed));
        tvRateUnit.setText(QlinkUtil.getSizeUnit(fSpeed) + "/s");
        progressBar.setProgress(progress);
        // Negative success counts show as 0; for 2 done out of 5 messages the text is (2/5).
        tvFileCount.setText("(" + (completedCount > 0 ? completedCount : 0) + "/" + totalCount + ")");
    }

    /**
     * Builds filesAdapter at most once. An engine list with entries is listed in reverse. With no
     * engine entries, a receive-mode page launched from the background while the work state is 1
     * shows the stop snapshot instead, both its header figures and its messages. Otherwise a null
     * engine list returns without an adapter, so later calls try again, and an empty one gives an
     * empty adapter.
     */
    private void initFileListIfNeeded() {
        if (filesAdapter == null) {
            List<QlinkMessage> files = appInterface.getLogicEngine().getMessages();
            if (files == null) {
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: initTransferFileListIfNo list = null");
            } else {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: initTransferFileListIfNo: size:" + files.size());
            }

            List<QlinkMessage> fileList = new LinkedList<>();
            // The snapshot's message list must not be null, since its size is read in the log
            // below.
            List<QlinkMessage> bgFinishedFiles = appInterface.getLoyalObs().getRecordInfoOnStop().messages;
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: initTransferFileListIfNo: mSendMode:" + sendMode
                    + " mBackgroundStart:" + fromBackgroundStart
                    + " s:" + bgFinishedFiles.size());
            if (files == null || files.size() == 0) {
                // background time to finished
                if (!sendMode && fromBackgroundStart && 1 == appInterface.getLoyalObs().getWorkState().mState && bgFinishedFiles.size() > 0) {
                    QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: background finish!!");
                    updateBackgroundProgress();
                    fileList.addAll(bgFinishedFiles);
                } else {
                    if (files == null) {
                        return;
                    }
                }
            } else {
                for (QlinkMessage m : files) {
                    // Inserting each entry at index 0 reverses the order: engine entries A, B, C
                    // are listed C, B, A.
                    fileList.add(0, m);
                }
            }

            filesAdapter = new QlinkTransferFilesAdapter(this, sendMode, fileList, fileItemClickListener);
            listView.setAdapter(filesAdapter);
            filesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the header from the live engine. Size goes through updateFileSizeUi; speed uses
     * QlinkUtil's format and unit plus /s; progress is cast to int; and the count reads
     * (successes/messages). With no file in transfer the action button gets text 2131697523;
     * otherwise it gets the mode's active text, the same one initViews sets.
     */
    private void updateTransferProgress() {
        long fTotalSize = appInterface.getLogicEngine().getTransferSize();
        long fSpeed = appInterface.getLogicEngine().getSpeed();
        int progress = (int) appInterface.getLogicEngine().getProgress();
        List<QlinkMessage> files = appInterface.getLogicEngine().getMessages();
        int totalCount = 0;
        if (files != null) {
            totalCount = files.size();
        }
        int completedCount = appInterface.getLoyalObs().getSucCount();
        int transferCount = appInterface.getLogicEngine().getFileCount();

        updateFileSizeUi(fTotalSize);
        tvSpeedValue.setText(QlinkUtil.formatSizeInMb(fSpeed));
        tvRateUnit.setText(QlinkUtil.getSizeUnit(fSpeed) + "/s");
        progressBar.setProgress(progress);
        tvFileCount.setText("(" + (completedCount > 0 ? completedCount : 0) + "/" + totalCount + ")");

        if (transferCount == 0) {
            tvActionButton.setText(2131697523);
        } else {
            if (sendMode) {
                tvActionButton.setText(2131697614);
            } else {
                tvActionButton.setText(2131697611);
            }
        }

    }

    /**
     * Applies one UI mode and records it; a call with the current mode does nothing. Preparing,
     * connecting and connected share the connecting panel and differ only in status text. Failed
     * and busy share the failure panel. Transferring shows the transfer panel with its progress
     * bar, and disconnected keeps that panel but hides the bar. Failed, busy and disconnected use
     * background color 2131034894 and the after-session buttons; the rest use 2131034891 and the
     * active buttons.
     */
    private void showUi(int type) {
        if (uiState == type) {
            return;
        }
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showUI type:" + type);
        uiState = type;
        switch (type) {
            case UI_STATE_PREPARING:
                setSendModeButtons();
                layoutTransferring.setVisibility(View.GONE);
                layoutConnectionState.setVisibility(View.VISIBLE);
                layoutConnecting.setVisibility(View.VISIBLE);
                tvConnectStatus.setText("准备中，请稍候...");
                layoutFailed.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
                layoutTop.setBackgroundColor(getResources().getColor(2131034891));
                layoutHeader.setBackgroundColor(getResources().getColor(2131034891));
                break;
            case UI_STATE_CONNECTING:
                setSendModeButtons();
                layoutTransferring.setVisibility(View.GONE);
                layoutConnectionState.setVisibility(View.VISIBLE);
                layoutConnecting.setVisibility(View.VISIBLE);
                tvConnectStatus.setText("连接中，请稍候...");
                layoutFailed.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
                layoutTop.setBackgroundColor(getResources().getColor(2131034891));
                layoutHeader.setBackgroundColor(getResources().getColor(2131034891));
                break;
            case UI_STATE_CONNECTED:
                setSendModeButtons();
                layoutTransferring.setVisibility(View.GONE);
                layoutConnectionState.setVisibility(View.VISIBLE);
                layoutConnecting.setVisibility(View.VISIBLE);
                tvConnectStatus.setText("连接成功");
                layoutFailed.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
                layoutTop.setBackgroundColor(getResources().getColor(2131034891));
                layoutHeader.setBackgroundColor(getResources().getColor(2131034891));
                break;
            case UI_STATE_FAILED:
            case UI_STATE_BUSY:
                setBottomButtonsForState();
                layoutTransferring.setVisibility(View.GONE);
                layoutConnectionState.setVisibility(View.VISIBLE);
                layoutConnecting.setVisibility(View.GONE);
                layoutFailed.setVisibility(View.VISIBLE);
                if (UI_STATE_BUSY == type) {
                    failedText.setText("对方忙碌");
                } else {
                    failedText.setText("连接失败");
                }
                progressBar.setVisibility(View.INVISIBLE);
                layoutTop.setBackgroundColor(getResources().getColor(2131034894));
                layoutHeader.setBackgroundColor(getResources().getColor(2131034894));
                break;
            case UI_STATE_TRANSFERRING:
                setSendModeButtons();
                layoutTransferring.setVisibility(View.VISIBLE);
                layoutConnectionState.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                layoutTop.setBackgroundColor(getResources().getColor(2131034891));
                layoutHeader.setBackgroundColor(getResources().getColor(2131034891));
                break;
            case UI_STATE_DISCONNECTED:
                setBottomButtonsForState();
                layoutTransferring.setVisibility(View.VISIBLE);
                layoutConnectionState.setVisibility(View.GONE);
                progressBar.setVisibility(View.INVISIBLE);
                layoutTop.setBackgroundColor(getResources().getColor(2131034894));
                layoutHeader.setBackgroundColor(getResources().getColor(2131034894));
                break;
            default:
                QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showUI err type:");
                break;
        }
    }

    /**
     * Bottom buttons while a session is being set up or running. Send mode shows stop and add with
     * their active labels. Receive mode shows cancel plus a send-files button that is not
     * clickable and uses the same color resource as a disabled send-more button.
     */
    private void setSendModeButtons() {
        if (sendMode) {
            tvHint.setVisibility(View.VISIBLE);
            btnAddFiles.setVisibility(View.VISIBLE);
            btnStopSend.setVisibility(View.VISIBLE);
            btnCancelTransfer.setVisibility(View.GONE);
            btnSendMore.setVisibility(View.GONE);
            btnStopSend.setText(2131697733);
            btnAddFiles.setText(2131697691);
            btnSendFiles.setVisibility(View.GONE);
        } else {
            btnAddFiles.setVisibility(View.GONE);
            btnStopSend.setVisibility(View.GONE);
            tvHint.setVisibility(View.VISIBLE);
            btnCancelTransfer.setVisibility(View.VISIBLE);
            btnSendMore.setVisibility(View.GONE);
            btnSendFiles.setVisibility(View.VISIBLE);
            btnSendFiles.setClickable(false);
            btnSendFiles.setTextColor(getResources().getColor(2131034473));
        }
    }

    /**
     * Bottom buttons once a session has failed, gone busy or disconnected. In send mode, stop and
     * add switch to their other labels, and stopSendClickListener reads these to open send-more
     * instead of the stop dialog. In receive mode, send-files becomes clickable, and send-more is
     * enabled only if hasRecvFiles finds a finished file at this moment; that is not re-checked
     * until showUi switches mode again.
     */
    private void setBottomButtonsForState() {
        if (sendMode) {
            btnAddFiles.setVisibility(View.VISIBLE);
            btnStopSend.setVisibility(View.VISIBLE);
            tvHint.setVisibility(View.VISIBLE);
            btnCancelTransfer.setVisibility(View.GONE);
            btnSendMore.setVisibility(View.GONE);
            btnSendFiles.setVisibility(View.GONE);
            btnStopSend.setText(2131697538);
            btnAddFiles.setText(2131697544);
        } else {
            btnAddFiles.setVisibility(View.GONE);
            btnStopSend.setVisibility(View.GONE);
            tvHint.setVisibility(View.VISIBLE);
            btnCancelTransfer.setVisibility(View.GONE);
            btnSendMore.setVisibility(View.VISIBLE);
            btnSendFiles.setVisibility(View.VISIBLE);
            btnSendFiles.setClickable(true);
            btnSendFiles.setTextColor(getResources().getColor(2131034893));
            btnSendMore.setText(2131697538);
            if (hasRecvFiles()) {
                btnSendMore.setTextColor(getResources().getColor(2131034893));
                btnSendMore.setClickable(true);
            } else {
                btnSendMore.setTextColor(getResources().getColor(2131034473));
                btnSendMore.setClickable(false);
            }
        }
    }

    private void showConnectedUi() {
        showUi(UI_STATE_CONNECTED);
    }

    private void dismissConnFailedDialog() {
        if (connFailedDialog != null) {
            connFailedDialog.dismiss();
            connFailedDialog = null;
        }
    }

    /**
     * Asks to reconnect after a failed connection. Both button ids are the same text, and only the
     * first has a listener, which reconnects through the file manager. The method returns early
     * when the dialog is already shown or the activity is finishing or destroyed.
     */
    private void showConnFailedDialog() {
        if (connFailedDialog != null) {
            return;
        }
        if (isFinishing() || destroyed) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showConnFailedDailog but activity be closed");
            return;
        }
        connFailedDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, QlinkTransferActivity.this.getString(2131697570), QlinkTransferActivity.this.getString(2131697537),
                2131697552, 2131697552,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissConnFailedDialog();
                        reconnectPeer();
                    }
                }, null
        );
        connFailedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissConnFailedDialog();
            }
        });
        connFailedDialog.show();
    }

    private void dismissPeerBusyDialog() {
        if (peerBusyDialog != null) {
            peerBusyDialog.dismiss();
            peerBusyDialog = null;
        }
    }

    /**
     * Shown when the peer is busy. Its only listener stops the work and leaves through
     * finishToDefault.
     */
    private void showPeerBusyDialog() {
        if (peerBusyDialog != null) {
            return;
        }
        if (isFinishing() || destroyed) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showPeerBusyDailog but activity be closed");
            return;
        }
        peerBusyDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, QlinkTransferActivity.this.getString(2131697570), QlinkTransferActivity.this.getString(2131697647),
                2131697552, 2131697552,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissPeerBusyDialog();
                        appInterface.getLoyalObs().stopWork();
                        finishToDefault();
                    }
                }, null
        );
        peerBusyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissPeerBusyDialog();
            }
        });
        peerBusyDialog.show();
    }

    private void dismissTransDisconnDialog() {
        if (transDisconnDialog != null) {
            transDisconnDialog.dismiss();
            transDisconnDialog = null;
        }
    }

    /**
     * Reports a lost connection with the given text. The first button's label depends on sendMode,
     * and it only closes. The second button closes and then either reconnects through
     * reconnectPeer in send mode, or stops the work and opens the receive default screen in
     * receive mode.
     */
    private void showTransDisconnDialogWithText(String text) {
        if (transDisconnDialog != null) {
            return;
        }
        if (isFinishing() || destroyed) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showTransingDisconnDailog but activity be closed");
            return;
        }

        int btnTextId = 2131697553;

        if (sendMode) {
            btnTextId = 2131697554;
        }

        transDisconnDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, QlinkTransferActivity.this.getString(2131697570), text,
                btnTextId, 2131697552,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissTransDisconnDialog();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissTransDisconnDialog();
                        if (sendMode) {
                            reconnectPeer();
                        } else {
                            QlinkTransferActivity.this.appInterface.getLoyalObs().stopWork();
                            startRecvDefault();
                        }
                    }
                }
        );
        transDisconnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissTransDisconnDialog();
            }
        });
        transDisconnDialog.show();
    }

    private void dismissSendMoreDialog() {
        if (sendMoreDisconnDialog != null) {
            sendMoreDisconnDialog.dismiss();
            sendMoreDisconnDialog = null;
        }
    }

    /**
     * Offers to reconnect when more files are wanted but the session is gone. The first listener
     * reconnects through the file manager; the second only closes.
     */
    private void showSendMoreDisconnDialog() {
        if (null != sendMoreDisconnDialog) {
            return;
        }
        if (isFinishing() || destroyed) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showSendMoreAndDisconnDailog but activity be closed");
            return;
        }
        sendMoreDisconnDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, QlinkTransferActivity.this.getString(2131697570), QlinkTransferActivity.this.getString(2131697709),
                2131697550, 2131697554,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissSendMoreDialog();
                        reconnectPeer();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissSendMoreDialog();
                    }
                }
        );

        sendMoreDisconnDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissSendMoreDialog();
            }
        });
        sendMoreDisconnDialog.show();
    }

    private void showConnectFailedUi() {
        showUi(UI_STATE_FAILED);
    }

    private void showDisconnectedUi() {
        showUi(UI_STATE_DISCONNECTED);
    }

    private void dismissStopSendDialog() {
        if (stopSendDialog != null) {
            stopSendDialog.dismiss();
            stopSendDialog = null;
        }
    }

    /**
     * Acts only when no file is in transfer. It resets the engine transfer and collects paths from
     * the listed messages: all of them in send mode, only STATUS_SUCCESS ones in receive mode. It
     * then opens the send screen with string_from 14, even with an empty path list; an empty
     * adapter list opens the default screen instead. With files still in transfer, the
     * send-to-other dialog is shown. It needs filesAdapter built, and every listed message must
     * carry file info.
     */
    private void openSendMore() {
        if (0 == appInterface.getLogicEngine().getFileCount()) {
            appInterface.getLogicEngine().resetTransfer();
            List<QlinkMessage> messageList = filesAdapter.getMessages();
            if (null != messageList && messageList.size() > 0) {
                ArrayList<String> filesList = new ArrayList<String>();
                for (QlinkMessage m : messageList) {
                    String filePath = m.getFileInfo().getFilePath();
                    if (sendMode) {
                        filesList.add(filePath);
                    } else {
                        if (QlinkMessage.Status.STATUS_SUCCESS == m.getState()) {
                            filesList.add(filePath);
                        }
                    }
                }
                Intent intent = new Intent(QlinkTransferActivity.this, QlinkSendDefaultActivity.class);
                intent.putExtra("_FROM_QLINK_START_", true);
                intent.putExtra("string_from", 14);
                intent.putExtra("string_filepaths", filesList);
                intent.putExtra("_FROM_QLINK_START_", fromQlinkStart);
                startActivity(intent);
                overridePendingTransition(2130771994, 2130771995);
                finish();
            } else {
                Intent intent = new Intent(QlinkTransferActivity.this, QlinkDefaultActivity.class);
                startActivity(intent);
                overridePendingTransition(2130771994, 2130771995);
                finish();
            }

        } else {
            showSendToOtherDialog();
        }
    }

    /**
     * True only in receive mode with a built adapter holding at least one STATUS_SUCCESS message;
     * it decides whether send-more is enabled.
     */
    private boolean hasRecvFiles() {
        if (!sendMode && filesAdapter != null) {
            List<QlinkMessage> files = filesAdapter.getMessages();
            if (null != files && files.size() > 0) {
                for (QlinkMessage m : files) {
                    if (QlinkMessage.Status.STATUS_SUCCESS == m.getState()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Single-button notice shown by openSendMore while files are still in transfer.
     */
    private void showSendToOtherDialog() {
        if (sendToOtherDialog != null) {
            return;
        }

        if (isFinishing() || destroyed) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showTransingOnSendToOtherDlg but activity be closed");
            return;
        }

        String title = QlinkTransferActivity.this.getString(2131697570);
        String message = QlinkTransferActivity.this.getString(2131697734);

        sendToOtherDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, title, message,
                2131697562, 2131697562,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissSendToOtherDialog();
                    }
                }, null);
        sendToOtherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissSendToOtherDialog();
            }
        });
        sendToOtherDialog.show();
    }

    private void dismissSendToOtherDialog() {
        if (sendToOtherDialog != null) {
            sendToOtherDialog.dismiss();
            sendToOtherDialog = null;
        }
    }

    private void dismissDisconnectDialog() {
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
    }

    /**
     * Handles back. With files in transfer and a work state other than 32 or 33, it only asks for
     * confirmation. Otherwise the work is stopped. When fromQlinkStart is set, the page leaves via
     * finishToDefault. Any other launch finishes directly, but first, for a non-friend peer not
     * yet recorded for this account, it records the peer and opens the add-friend dialog activity
     * with str_type 10.
     */
    @Override
    public boolean onBackEvent() {
        int tranCount = appInterface.getLogicEngine().getFileCount();
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onBackEvent: transCount:" + tranCount);
        boolean finish = true;

        if (0 != tranCount
                && 32 != appInterface.getLoyalObs().getWorkState().mState
                && 33 != appInterface.getLoyalObs().getWorkState().mState) {
            finish = false;
            showBackConfirmDialog();
        }

        if (finish) {
            appInterface.getLoyalObs().stopWork();
            if (fromQlinkStart) {
                finishToDefault();
            } else {
                if (!appInterface.getLoyalObs().isFriend(uin) && !QlinkSharedPref.getInstance().isFriendAddRecorded(appInterface.getAccount(), uin)) {
                    QlinkSharedPref.getInstance().markFriendAddRecord(appInterface.getAccount(), uin);
                    Intent intent = new Intent(appInterface.getApp().getApplicationContext(), QlinkStandardDialogActivity.class);
                    intent.putExtra("_ADD_UIN_", uin);
                    String nick = peerNick;
                    if (nick == null || nick.equalsIgnoreCase(uin)) {
                        nick = appInterface.getLoyalObs().getNick(uin);
                    }
                    intent.putExtra("_ADD_UIN_NICK_", nick);
                    intent.putExtra("str_type", 10);
                    startActivity(intent);
                }
                finish();
            }
        }
        // The result is false on every path; onKeyDown returns true by itself for the back key.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackEvent and consumed here.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onBackEvent();
            return true;
        }
        return false;
    }

    /**
     * Undoes onCreate's registrations and cancels the stop timer so it cannot fire after
     * destruction. It closes every field-held dialog (dismissAllDialogs also sends the
     * finish-working broadcast), the wrapper dialogs and the store guide, then marks the activity
     * destroyed before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        appInterface.getLogicEngine().deleteObserver(engineListener);
        appInterface.getLoyalObs().deleteObserver(uiCallback);
        appInterface.getLoyalObs().removeDlgListener(dlgListener);
        if (null != shortcutReceiver) {
            this.unregisterReceiver(shortcutReceiver);
            shortcutReceiver = null;
        }
        appInterface.getLoyalObs().setInTransPage(false);
        cancelStopTimer();
        dismissAllDialogs();
        cancelTransferDialogs();
        dismissStoreGuideDialog();
        destroyed = true;
        super.onDestroy();
    }

    private void refreshList() {
    }

    /**
     * Asks for confirmation before leaving mid-transfer. Confirming reports the action, closes the
     * dialog and finishes with a transition, without the stopWork call that onBackEvent's direct
     * path makes. Its dismiss listener nulls the field directly.
     */
    private void showBackConfirmDialog() {
        if (null != backConfirmDialog) {
            return;
        }
        if (isFinishing() || destroyed) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showBackConfirmDailog but activity be closed");
            return;
        }
        backConfirmDialog = DialogUtil.createCustomDialog(QlinkTransferActivity.this, 230, QlinkTransferActivity.this.getString(2131697570), QlinkTransferActivity.this.getString(2131697597),
                2131697550, 2131697552,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        QlinkProxyForQQ.getInstance().reportAction("0X800476A", 1);
                        dismissBackConfirmDialog();
                        overridePendingTransition(2130771991, 2130771992);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissBackConfirmDialog();
                    }
                }
        );
        backConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                backConfirmDialog = null;
            }
        });
        backConfirmDialog.show();
    }

    private void dismissBackConfirmDialog() {
        if (null != backConfirmDialog) {
            backConfirmDialog.dismiss();
            backConfirmDialog = null;
        }
    }

    /**
     * Dispatches by request code. 106 first clears the select-file flag and drops the screen-on
     * request. A 333 or 666 result with data sends the picked files after 900 ms: directly with
     * string_from 12 when nothing is in transfer, otherwise through the receiving dialog;
     * _INIT_SEND_IOS_ is set for 333. 444 or 555 stop the work and, after 900 ms, send with
     * string_from 13. Any other code except 5 offers a reconnect when the processor state is 8 or
     * 1.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        if (106 == requestCode) {
            appInterface.getLoyalObs().setSelectFileOver(false);
            setScreenOn(false);
            if (333 == resultCode || 666 == resultCode) {
                if (data != null) {
                    final ArrayList<String> filePaths = data.getStringArrayListExtra("string_filepaths");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int transCount = appInterface.getLogicEngine().getFileCount();
                            if (0 == transCount) {
                                QlinkProxyForQQ.getInstance().reportAction("0X800566B", 1);
                                appInterface.getLoyalObs().stopWork();
                                startSendActivity(filePaths, 12, (333 == resultCode));
                            } else {
                                showRecvingDialog(filePaths, (333 == resultCode));
                            }
                        }
                    }, 900);
                }
            } else if (444 == resultCode || 555 == resultCode) {
                // 444 and 555 are the codes reconnectPeer passes to the file manager. These
                // results are expected to carry data, which the delayed runnable reads.
                appInterface.getLoyalObs().stopWork();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> filePaths = data.getStringArrayListExtra("string_filepaths");
                        startSendActivity(filePaths, 13, false);
                    }
                }, 900);
            } else if (5 != resultCode
                    && (8 == appInterface.getLogicEngine().getProcessorState() || 1 == appInterface.getLogicEngine().getProcessorState())) {
                showSendMoreDisconnDialog();
            }
        } else if (REQUEST_CODE_PICK_FILE == requestCode) {
            setScreenOn(false);
            // 1000 handles result 10 when the processor state is not 5. A continue-send flag in
            // the data only offers a reconnect; otherwise the work is stopped and the single
            // returned file is sent with string_from 6.
            if (10 == resultCode && 5 != appInterface.getLogicEngine().getProcessorState()) {
                if (data != null) {
                    boolean isContinueSentTo = data.getBooleanExtra("STRING_CONTINUE_SEND_TO_", false);
                    if (isContinueSentTo) {
                        showSendMoreDisconnDialog();
                        return;
                    }
                    appInterface.getLoyalObs().stopWork();
                    String filePath = data.getStringExtra("_FILE_PATH_");
                    ArrayList<String> fileList = new ArrayList<>();
                    fileList.add(filePath);
                    startSendActivity(fileList, 6, false);
                } else {
                    QlinkAppUtil.Log.e(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: RESULT_CODE_SEND_QLINKFILE: data=null");
                }
            }
        } else if (108 == requestCode) {
            // 108 handles result 10 the same way as the 1000 branch, but without the
            // processor-state and continue-send checks; data is expected to be present.
            setScreenOn(false);
            if (10 == resultCode) {
                appInterface.getLoyalObs().stopWork();
                String filePath = data.getStringExtra("_FILE_PATH_");
                ArrayList<String> fileList = new ArrayList<>();
                fileList.add(filePath);
                startSendActivity(fileList, 6, false);
            }
        }
    }

    /**
     * Opens the default screen and finishes. When fromQlinkStart is set, a non-friend peer not yet
     * recorded for this account is recorded in QlinkSharedPref and attached as _ADD_UIN_ and
     * _ADD_UIN_NICK_, and one transition pair is used. Other launches use the other pair and no
     * extras.
     */
    private void finishToDefault() {
        Intent intent = new Intent(QlinkTransferActivity.this, QlinkDefaultActivity.class);
        if (fromQlinkStart) {
            if (!appInterface.getLoyalObs().isFriend(uin) && !QlinkSharedPref.getInstance().isFriendAddRecorded(appInterface.getAccount(), uin)) {
                QlinkSharedPref.getInstance().markFriendAddRecord(appInterface.getAccount(), uin);
                intent.putExtra("_ADD_UIN_", uin);
                // A nick that is null or equal to the uin is replaced by the loyal obs nick.
                String nick = peerNick;
                if (nick == null || nick.equalsIgnoreCase(uin)) {
                    nick = appInterface.getLoyalObs().getNick(uin);
                }
                intent.putExtra("_ADD_UIN_NICK_", nick);
            }
            startActivity(intent);
            overridePendingTransition(2130771991, 2130771992);
        } else {
            startActivity(intent);
            overridePendingTransition(2130771994, 2130771995);
        }
        finish();
    }

    /**
     * Reopens the file manager for a reconnect: 444 when the mForIphone flag is set, else 555.
     * Those are the result codes onActivityResult's 106 branch turns into a send with string_from
     * 13. Turning the screen on also cancels the stop timer.
     */
    private void reconnectPeer() {
        setScreenOn(true);
        if (appInterface.getLoyalObs().getWorkState().mForIphone) {
            QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this, uin, 444, false, 0);
        } else {
            QlinkUIUtil.openFileManager(appInterface, QlinkTransferActivity.this, uin, 555, false, 0);
        }
    }

    /**
     * Opens the receive default screen and finishes; the transition is set after finish().
     */
    private void startRecvDefault() {
        Intent intent = new Intent(this, QlinkRecvDefaultActivity.class);
        startActivity(intent);
        this.finish();
        overridePendingTransition(2130771991, 2130771992);
    }

    /**
     * Every caller in this class stops the work first. It passes the paths, their source code, the
     * _INIT_SEND_IOS_ flag and fromQlinkStart, uses a transition chosen by sendMode, and finishes
     * this page.
     */
    private void startSendActivity(ArrayList<String> filePaths, int fromType, boolean initSendIos) {
        Intent intent = new Intent(QlinkTransferActivity.this, QlinkSendDefaultActivity.class);
        intent.putExtra("string_from", fromType);
        intent.putStringArrayListExtra("string_filepaths", filePaths);
        intent.putExtra("_INIT_SEND_IOS_", initSendIos);
        intent.putExtra("_FROM_QLINK_START_", fromQlinkStart);
        startActivity(intent);
        if (sendMode) {
            overridePendingTransition(2130771991, 2130771992);
        } else {
            overridePendingTransition(2130771994, 2130771995);
        }
        finish();
    }

    /**
     * Mirrors the request into the loyal obs. Turning the screen on also cancels a pending stop;
     * turning it off starts nothing.
     */
    @Override
    public void setScreenOn(boolean on) {
        super.setScreenOn(on);
        appInterface.getLoyalObs().setKeepScreenOn(on);
        if (on) {
            cancelStopTimer();
        }
    }

    /**
     * Queues one stop task 30 * 1000 = 30000 ms out; a second call while one is pending is
     * ignored. When it runs, it stops the work only if no file is in transfer and either the app
     * is in the background or isInQlink() is false. It then clears the field in every case so a
     * new timer can be set. Both callers start it only when the file count is 0.
     */
    private void startStopTimer() {
        QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: set StopTimer");
        if (stopTimerTask != null) {
            QlinkAppUtil.Log.w(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: StopTimer had be setted");
            return;
        }
        stopTimerTask = new Runnable() {
            @Override
            public void run() {
                QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: StopTimer running...");
                if ((appInterface.isInBackground() || !appInterface.getLoyalObs().isInQlink())
                        && 0 == appInterface.getLogicEngine().getFileCount()) {
                    appInterface.getLoyalObs().stopWork();
                }
                stopTimerTask = null;
            }
        };
        handler.postDelayed(stopTimerTask, 30 * 1000);
    }

    /**
     * Removes the pending stop task from the handler, if there is one.
     */
    private void cancelStopTimer() {
        if (stopTimerTask != null) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: cancel setted StopTimer");
            handler.removeCallbacks(stopTimerTask);
            stopTimerTask = null;
        }
    }

    /**
     * Shows a byte count on the four digit images. Below 1 GiB (1073741824 bytes) the value is in
     * MB, otherwise in GB, both base 1024. Integer parts below 10 get two decimals, below 100 one,
     * below 1000 none, and 1000 to 1024 MB are shown as GB with two decimals. For example,
     * 44564480 bytes is 42.5 MB and shows 42.5; 1000 MB is 1000/1024 = 0.9765625 and shows 0.98
     * GB.
     */
    private void updateFileSizeUi(long fileSize) {
        final int MAX_DIGITS = 4;
        double remain = 0.0;
        String unit = "MB";
        if (fileSize < 1024L * 1024L * 1024L) {
            remain = (double) fileSize / (1024.0 * 1024.0);
            unit = "MB";
        } else if (fileSize >= 1024L * 1024L * 1024L) {
            remain = (double) fileSize / (1024.0 * 1024.0 * 1024.0);
            unit = "GB";
        }

        // Locale.US symbols keep the decimal separator as '.', the character setDigitImage draws.
        DecimalFormat df1 = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US)); //格式化到小数点后1位
        DecimalFormat df2 = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.US)); //格式化到小数点后2位

        long i_part = (long) remain;
        // Kept only for a GB value whose integer part is above 1024.
        String digitsStr = "1024";
        if (i_part < 10) {
            digitsStr = df2.format(remain);
        } else if (i_part < 100) {
            digitsStr = df1.format(remain);
        } else if (i_part < 1000) {
            digitsStr = "" + i_part;
        } else if (i_part <= 1024) {
            digitsStr = df2.format(remain / 1024.0);
            unit = "GB";
        }

        int n = digitsStr.length();
        if (n <= 0) {
            return;
        }

        // Characters are copied right to left into slots 3, 2, 1, 0 until either the text or the
        // slots run out. For example, 512 fills slots 3, 2 and 1, and the next loop hides slot 0
        // and clears its description.
        int forI = n - 1;
        int forJ = MAX_DIGITS - 1;
        while (forI >= 0 && forJ >= 0) {
            char digit = digitsStr.charAt(forI);
            ImageView iv = digitImages[forJ];
            setDigitImage(digit, iv);
            forI--;
            forJ--;
        }

        for (int m = forJ; m >= 0; m--) {
            ImageView iv = digitImages[m];
            iv.setVisibility(View.GONE);
            iv.setContentDescription("");
        }

        tvSpeedUnit.setText(unit);
    }

    /**
     * Each digit or '.' gets its drawable and a matching content description for accessibility.
     * Other characters leave the slot visible with its previous drawable.
     */
    private void setDigitImage(char digit, ImageView iv) {
        iv.setVisibility(View.VISIBLE);
        switch (digit) {
            case '.':
                iv.setContentDescription(".");
                iv.setBackgroundResource(2131168704);
                break;
            case '0':
                iv.setContentDescription("0");
                iv.setBackgroundResource(2131168694);
                break;
            case '1':
                iv.setContentDescription("1");
                iv.setBackgroundResource(2131168695);
                break;
            case '2':
                iv.setContentDescription("2");
                iv.setBackgroundResource(2131168696);
                break;
            case '3':
                iv.setContentDescription("3");
                iv.setBackgroundResource(2131168697);
                break;
            case '4':
                iv.setContentDescription("4");
                iv.setBackgroundResource(2131168698);
                break;
            case '5':
                iv.setContentDescription("5");
                iv.setBackgroundResource(2131168699);
                break;
            case '6':
                iv.setContentDescription("6");
                iv.setBackgroundResource(2131168700);
                break;
            case '7':
                iv.setContentDescription("7");
                iv.setBackgroundResource(2131168701);
                break;
            case '8':
                iv.setContentDescription("8");
                iv.setBackgroundResource(2131168702);
                break;
            case '9':
                iv.setContentDescription("9");
                iv.setBackgroundResource(2131168703);
                break;
            default:
                break;
        }
    }

    private void notifyFileInserted(boolean inserted) {
        appInterface.getLoyalObs().setHasRecvFileUnread(inserted);
    }

    /**
     * Clears the loyal obs need-prompt flag, raises the stored save-to-album count that
     * onMessagesReceived caps at 3, and shows the toast.
     */
    private void onRecvMediaDone() {
        appInterface.getLoyalObs().setNeedPromptSavaToAlbum(false);
        QlinkSharedPref.getInstance().increaseSaveToAlbumCount();
        QlinkUIUtil.showToast(2131697672, 3);
    }

    /**
     * Sends the paths from the last bundle to the peer of the current work state (mPeerUin, not
     * the uin field), each with a fresh session id and its size. Null or empty paths send nothing.
     */
    private void sendRecvFiles() {
        if (null != filePaths && filePaths.size() > 0) {
            QlAndQQInterface.SendFileInfos files = new QlAndQQInterface.SendFileInfos();
            files.strUin = appInterface.getLoyalObs().getWorkState().mPeerUin;
            for (String path : filePaths) {
                QlAndQQInterface.SendFileInfo fileInfo = new QlAndQQInterface.SendFileInfo();
                fileInfo.sessionid = FileManagerUtil.generateSessionId();
                fileInfo.filePath = path;
                fileInfo.fileSize = FileManagerUtil.getFileSize(path);
                files.infos.add(fileInfo);
            }
            appInterface.getLogicEngine().sendFiles(files);
        }
    }

    /**
     * Wrapper dialog asking whether to send the bundle's files; it returns early while one is
     * open. The message is built from string pieces around the peer's display name, and includes
     * the selected-file count when that count is above 0 and a receive is running.
     */
    private void showTransferDialog() {
        if (NO_DIALOG_ID != transferDialogId) {
            return;
        }
        String peerName = appInterface.getLoyalObs().getPeerDisplayName();
        String title = getResources().getString(2131697572);
        String message;
        if (selectedFileCount > 0 && appInterface.getLoyalObs().isReceiving()) {
            message = getResources().getString(2131697714) + selectedFileCount
                    + getResources().getString(2131697716)
                    + peerName + getResources().getString(2131697715);
        } else {
            message = getResources().getString(2131697712)
                    + peerName + getResources().getString(2131697713);
        }

        String leftButton = getResources().getString(2131697717);
        String rightButton = getResources().getString(2131697718);
        transferDialogId = QlinkDialogWrapper.start(this, title, message, leftButton, rightButton);
    }

    /**
     * In send mode, a two-button dialog tracked by sendModeDialogId; in receive mode, a dialog
     * with only the right button (left is null) tracked by recvModeDialogId. Each returns early
     * while its own ID is set.
     */
    private void showSendModeDialog() {
        String peerName = appInterface.getLoyalObs().getPeerDisplayName();
        String title = getResources().getString(2131697572);
        String message;
        if (sendMode) {
            if (NO_DIALOG_ID != sendModeDialogId) {
                return;
            }
            message = getResources().getString(2131697704)
                    + peerName + getResources().getString(2131697705);
            String leftButton = getResources().getString(2131697706);
            String rightButton = getResources().getString(2131697707);
            sendModeDialogId = QlinkDialogWrapper.start(this, title, message, leftButton, rightButton);
        } else {
            if (NO_DIALOG_ID != recvModeDialogId) {
                return;
            }
            String leftButton = null;
            String rightButton = getResources().getString(2131697702);
            message = peerName + getResources().getString(2131697703);
            recvModeDialogId = QlinkDialogWrapper.start(this, title, message, leftButton, rightButton);

        }
    }

    /**
     * Closes every field-held dialog except the store guide, which onDestroy closes separately.
     * Every call also sends the finish-working broadcast midway through the closes.
     */
    private void dismissAllDialogs() {
        dismissStopSendDialog();
        dismissDisconnectDialog();
        dismissConnFailedDialog();
        dismissPeerBusyDialog();
        dismissSendMoreDialog();
        dismissTransDisconnDialog();
        dismissBackConfirmDialog();
        appInterface.getLoyalObs().sendFinishWorkingBroadcast();
        dismissRecvingDialog();
        dismissSendToOtherDialog();
    }

    /**
     * For each open wrapper dialog, sends sendDialogAction with its ID and resets the ID, so
     * dlgListener no longer matches later events for it.
     */
    private void cancelTransferDialogs() {
        if (NO_DIALOG_ID != transferDialogId) {
            QlinkDialogWrapper.sendDialogAction(appInterface, transferDialogId);
            transferDialogId = NO_DIALOG_ID;
        }

        if (NO_DIALOG_ID != sendModeDialogId) {
            QlinkDialogWrapper.sendDialogAction(appInterface, sendModeDialogId);
            sendModeDialogId = NO_DIALOG_ID;
        }

        if (NO_DIALOG_ID != recvModeDialogId) {
            QlinkDialogWrapper.sendDialogAction(appInterface, recvModeDialogId);
            recvModeDialogId = NO_DIALOG_ID;
        }
    }

    /**
     * Offers the receive store guide once per activity, in receive mode only. The latch is set
     * before the stored count is checked, so hitting the limit of 3 also ends it for this
     * instance. The count is raised before each show.
     */
    private void maybeShowStoreGuide() {
        if (storeGuideShown) {
            return;
        }
        if (sendMode) {
            return;
        }
        storeGuideShown = true;
        if (QlinkSharedPref.getInstance().getRecvStoreGuideCount() >= 3) {
            return;
        }
        QlinkSharedPref.getInstance().increaseRecvStoreGuideCount();
        showStoreGuideDialog();
    }

    /**
     * The guide's single listener just closes it. With no dismiss listener, the field is cleared
     * only through dismissStoreGuideDialog.
     */
    private void showStoreGuideDialog() {
        if (storeGuideDialog != null) {
            return;
        }
        if (isFinishing() || destroyed) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showRecvStoreGuideDialog but activity be closed");
            return;
        }
        storeGuideDialog = QlinkRecvStoreGuideDialog.create(this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissStoreGuideDialog();
                    }
                });
        storeGuideDialog.show();
    }

    private void dismissStoreGuideDialog() {
        if (storeGuideDialog != null) {
            storeGuideDialog.dismiss();
            storeGuideDialog = null;
        }
    }

    /**
     * Asks whether sending should end the running receive; the message names the work state's peer
     * nick. Confirming stops the work and sends the paths with string_from 12 and the given
     * _INIT_SEND_IOS_ value, the same as the direct path in onActivityResult.
     */
    private void showRecvingDialog(final ArrayList<String> paths, final boolean initAsIos) {
        if (null != recvingWillSendDialog) {
            return;
        }
        if (isFinishing() || destroyed) {
            QlinkAppUtil.Log.i(TAG, QlinkAppUtil.Log.LEVEL, "UI_LOG: showRecvingOnWillSendDailog but activity be closed");
            return;
        }
        String title = QlinkTransferActivity.this.getString(2131697570);
        String message = "你正在接收来自" + appInterface.getLoyalObs().getWorkState().mPeerNick + "的文件，继续发送将终止接收文件，确定发送？";

        recvingWillSendDialog = DialogUtil.createCustomDialog(
                QlinkTransferActivity.this, 230, title, message,
                2131697550, 2131697552,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissRecvingDialog();
                        appInterface.getLoyalObs().stopWork();
                        startSendActivity(paths, 12, initAsIos);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissRecvingDialog();
                    }
                });
        recvingWillSendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissRecvingDialog();
            }
        });
        recvingWillSendDialog.show();
    }


    private void dismissRecvingDialog() {
        if (recvingWillSendDialog != null) {
            recvingWillSendDialog.dismiss();
            recvingWillSendDialog = null;
        }
    }

    /**
     * Starts moving leftover temporary files through FMSettings. It skips when a move is already
     * running or the list is null or empty. Every callback clears movingFiles, and a failure shows
     * a toast unless its code is 12 or 16.
     */
    private void moveTmpFiles(ArrayList<String> filePaths, long pendingSpace) {
        if (movingFiles) {
            return;
        }

        if (filePaths == null || filePaths.size() <= 0) {
            return;
        }

        FMSettings.getInstance().moveFiles(pendingSpace, filePaths, this, new FMSettingInterface.MoveFileCallback() {
            @Override
            public void onNotEnoughSpace(long applyBytes, long freeSpaceSize) {
                movingFiles = false;
            }

            @Override
            public void onMoved(String srcPath, String dstPath) {
                movingFiles = false;
            }

            @Override
            public void onFinished() {
                movingFiles = false;
            }

            @Override
            public void onFailed(int error) {
                if (12 != error && 16 != error) {
                    QlinkUtil.showQlinkToastShort(appInterface, 2131697764);
                }
                movingFiles = false;
            }
        });
        // The flag is set after moveFiles returns.
        movingFiles = true;
    }

    /**
     * On the first resume only, a bundle left in the loyal obs is handled like onNoSpace: a toast,
     * then its temporary files are moved. Later resumes skip it.
     */
    @Override
    public void onResume() {
        Bundle bundle = appInterface.getLoyalObs().getBundle();
        if (bundle != null && !resumedOnce) {
            QlinkUtil.showQlinkToastShort(appInterface, 2131697636);
            moveTmpFiles(bundle.getStringArrayList("tmpfile_list"), bundle.getLong("tmpfile_size", 0L));
        }
        if (!resumedOnce) {
            resumedOnce = true;
        }
        super.onResume();
    }

    interface BoolCallback {
        void onResult(boolean success);
    }

}
