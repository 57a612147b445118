/*
 * Routes an incoming entry into the face-to-face transfer module. onCreate copies the
 * "string_bundle" extras into fields, logs the shared work state and calls dispatchByFrom, which
 * takes the share path for fromType 7, 9 or 10 and the default path otherwise. Both paths read the
 * current state from getLoyalObs() and then do one of three things: forward the share data to a
 * page that is already open, start a follow-on activity, or show a dialog. Every later routine
 * reads the fields set in onCreate, so they must be filled before dispatch. The activity is
 * finished either at the end of dispatch or from a dialog button once the user answers.
 */
package com.tencent.qlink.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.qmethodmonitor.monitor.QdPandora;
import com.tencent.mobileqq.utils.DialogUtil;
import com.tencent.qlink.activity.base.QlinkBaseActivity;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;

import cooperation.qlink.QlAndQQInterface;

import java.util.ArrayList;

public class QlinkProxyActivity extends QlinkBaseActivity{
	static final String TAG = "QlinkProxyActivity";
	
	/**
	 * onCreate replaces this list with the extra, which can be null if the key is absent, so the
	 * readers that iterate it check for null first.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();
	private int fromType;
	/**
	 * A nonzero count alone is enough to send gotoDefaultPage to the send default page, even when
	 * no paths were passed.
	 */
	private int beforeShareSelectedFileCount = 0;
	private boolean continueSendToPeer;
	private boolean initSendIos;
	
	private String selfNick;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(2131755547);
		
		//unpack data
		Bundle data = getIntent().getBundleExtra("string_bundle");
		fromType = data.getInt("string_from");
		filePaths = data.getStringArrayList("string_filepaths");
		continueSendToPeer = data.getBoolean("STRING_CONTINUE_SEND_TO_", false);
		beforeShareSelectedFileCount = data.getInt("string_beforeshare_selectedfile_count", 0);
		selfNick = data.getString("_SELF_NICK_");
		// The nickname is stored for the current account before dispatch, even when the extra is
		// missing.
		appInterface.getLoyalObs().setNick(appInterface.getAccount(), selfNick);
		initSendIos = data.getBoolean("_INIT_SEND_IOS_", false);
		//record current state&mode
		int state = appInterface.getLoyalObs().getWorkState().mState;
		int mode = appInterface.getLoyalObs().getWorkState().mMode;
		int section = appInterface.getLoyalObs().getPageType();
		String strPeerUin = appInterface.getLoyalObs().getWorkState().mPeerUin;
		QlinkAppUtil.Log.write(TAG, QlinkAppUtil.Log.LEVEL_DEFAULT,
				"UI_LOG: QlinkProxyActivity onCreate: state:" + state
				+ " mode:" + mode
				+ " lastStayPage" + section
				+ " peerUin:" + QlinkAppUtil.identityString(strPeerUin)
				+ " from:" + fromType);
		
		//dispatch
		dispatchByFrom();
	}

	/**
	 * Returns true when the caller should finish this activity and false when a dialog is showing
	 * whose button finishes it. Branches are checked in priority order: shared files first, then
	 * scan entry (fromType 11), then the plain default page.
	 */
	private boolean gotoDefaultPage() {
		QlinkAppUtil.Log.write(TAG, QlinkAppUtil.Log.LEVEL_DEFAULT, "UI_LOG: gotoDefaultPage.");
		
		if (this.filePaths != null && this.filePaths.size() != 0
				|| beforeShareSelectedFileCount != 0) {
			//分享文件进入默认页
			gotoSendDefaultPage();
		} else if (11 == fromType) {
			//扫码
			
			//check conflict
			try {
				int state = appInterface.getLoyalObs().getWorkState().mState;
				// States 22, 23 and 31 are the same states the share path sends to the transfer
				// page, so a scan in these states only gets the busy dialog.
				if (22 == state
						|| 23 == state || 
					31 == state) {
					showBusyDialog();
					return false;
				}
				//unpack data
				Bundle data = getIntent().getBundleExtra("string_bundle");
				String url = data.getString("url");
				String key = data.getString("key");
				String strPeerUin = data.getString("peerUin");
				String peerNick = data.getString("peerNick");
				String strPeerOS = data.getString("peerOS");
				String strSSID = data.getString("apSSID");
				boolean fromQlink = data.getBoolean("fromqlink");
				// The key is logged only as null or masked, and the peer uin goes through
				// identityString.
				QlinkAppUtil.Log.write(TAG, QlinkAppUtil.Log.LEVEL_DEFAULT, "shao miao result: url:"
						+ url + " key:" + (key == null ? "null" : "***") + " peerNick" + peerNick + " peerUin:"
						+ QlinkAppUtil.identityString(strPeerUin)
						+ " peerOS:" + strPeerOS
						+ " apSSID:" + strSSID);
				// A null or non-numeric key throws NumberFormatException, which the catch below
				// turns into the error dialog; for example "1234" becomes 1234.
				int nPairKey = Integer.valueOf(key);
				
				// The literal is the receiver, so a null peerOS matches neither branch and ends in
				// the error dialog. "2" sends _DEVICE_ 0 with the scanned SSID, and "1" sends
				// _DEVICE_ 1 with an SSID built locally.
				if("2".equalsIgnoreCase(strPeerOS)){
					//初始化P2P信息
					appInterface.getLogicEngine().recordCurNetworkInfo();
					
					Intent intent = new Intent(this, QlinkRecvPrepareActivity.class);
					intent.putExtra("_DEVICE_", 0);
					intent.putExtra("string_from", fromType);
					intent.putExtra("_PEER_UIN_", strPeerUin);
					intent.putExtra("_PEER_NICK_", peerNick);
					intent.putExtra("_SSID_", strSSID);
					intent.putExtra("_PAIR_KEY_", nPairKey);
					intent.putExtra("_FROM_QLINK_START_", fromQlink);
					startActivity(intent);
					overridePendingTransition(2130771994, 2130771995);
					finish();
				} else if ("1".equalsIgnoreCase(strPeerOS)) {
					//初始化P2P信息
					appInterface.getLogicEngine().recordCurNetworkInfo();
					
					Intent intent = new Intent(this, QlinkRecvPrepareActivity.class);
					intent.putExtra("_DEVICE_", 1);
					intent.putExtra("string_from", fromType);
					intent.putExtra("_PEER_UIN_", strPeerUin);
					intent.putExtra("_PEER_NICK_", peerNick);
					//SSID由本机设备串的前两位和自己的uin拼成
					String code = QdPandora.getDeviceCode();
					// Takes at most two characters of the device code, so a code "ab12" gives
					// "QQ_ab_" plus the encoded uin and a code "a" gives "QQ_a_" plus it.
					String strSsid = "QQ_" + code.substring(0, code.length() >= 2 ? 2: code.length()) + "_" + QlinkUtil.encodeUinKey(appInterface.getLongAccountUin());
					intent.putExtra("_SSID_", strSsid);
					intent.putExtra("_PAIR_KEY_", nPairKey);
					intent.putExtra("_FROM_QLINK_START_", fromQlink);
					startActivity(intent);
					overridePendingTransition(2130771994, 2130771995);
					finish();
				} else {//扫码出错了
					showErrorDialog();
					return false;
				}
			} catch(Exception e) {
				e.printStackTrace();
				showErrorDialog();
				return false;
			}
		} else {
			// This branch does not finish the activity itself; the true return lets the caller do
			// it.
			Intent intent = new Intent(this, QlinkDefaultActivity.class);
			intent.putExtra("_FIRST_ENTER_", true);
			startActivity(intent);
			overridePendingTransition(2130771994, 2130771995);
		}
		return true;
	}
	
	private void gotoTransferPage() {
		gotoTransferPage(appInterface.getLoyalObs().getWorkState().mPeerUin);
	}

	private void gotoTransferPage(String strUin) {
		QlinkAppUtil.Log.write(TAG, QlinkAppUtil.Log.LEVEL_DEFAULT, "UI_LOG: gotoTransferPage.");
		
		Intent intent = new Intent(this, QlinkTransferActivity.class);
		int mode = appInterface.getLoyalObs().getWorkState().mMode;
		// Only mode 1 maps to _MODE_ 1; every other mode, including 2, is sent as 0.
		boolean bSendMode = (mode == 1);
		
		intent.putExtra("_MODE_", bSendMode ? 1 : 0);
		intent.putExtra("_UIN_", strUin);
		intent.putExtra("STRING_CONTINUE_SEND_TO_", continueSendToPeer);
		intent.putExtra("string_beforeshare_selectedfile_count", beforeShareSelectedFileCount);
		QlinkAppUtil.Log.write(TAG, QlinkAppUtil.Log.LEVEL_DEFAULT, "UI_LOG: gotoTransferPage: bSendMode:"
				+ bSendMode + " strUin:" + QlinkAppUtil.identityString(strUin));
		
		startActivity(intent);
		overridePendingTransition(2130771994, 2130771995);
	}
	
	/**
	 * Builds one entry per path, each with a fresh session id and the size read now, all addressed
	 * to the peer in the current work state. A null or empty list sends nothing. It is called only
	 * from the exit dialog's confirm button, after the transfer page has been started.
	 */
	private void sendFileInfos() {
		if (filePaths != null && filePaths.size() > 0) {
			//构造文件信息
			QlAndQQInterface.SendFileInfos sendFileInfos = new QlAndQQInterface.SendFileInfos();
			sendFileInfos.strUin = appInterface.getLoyalObs().getWorkState().mPeerUin;
			
			for (String filePath : filePaths) {
				QlAndQQInterface.SendFileInfo fileInfo = new QlAndQQInterface.SendFileInfo();
				fileInfo.sessionid = FileManagerUtil.newSessionId();
				fileInfo.filePath = filePath;
				fileInfo.fileSize = FileManagerUtil.getFileSize(filePath);
				sendFileInfos.infos.add(fileInfo);
			}
			appInterface.getLogicEngine().sendFiles(sendFileInfos);
		}
	}
	
	/**
	 * fromType 7, 9 and 10 count as share entries; every other value takes handleDefaultState.
	 */
	private boolean isFromShare() {
		return (7 == fromType
				|| 9 == fromType
				|| 10 == fromType);
	}
	
	/**
	 * 根据入口，启动不同模块的逻辑
	 */
	private void dispatchByFrom() {
		
		if(isFromShare()) { //分享
			handleShareState();
		} else { //其他入口
			handleDefaultState();
		}	
	}
	
	/**
	 * 路由到另外一个子页面，即启动另外的Activity
	 * <p>只处理分享的逻辑</p>
	 * @return true，说明拦截成功，false，无拦截动作
	 */
	private boolean routeToPage() {
		// Pages are tested in a fixed order (transfer, search, ready-to-send, default), and the
		// first match wins. Only fromType 10 forwards the files, with _PgIndex_ 3, 2, 1 or 4 for
		// those pages; types 7 and 9 just finish. A false result means no module page is open.
		boolean bRoute = true;
		if (appInterface.getLoyalObs().isInTransPage() ) {
			if (10 == this.fromType) {
				Bundle data = new Bundle();
				data.putInt("string_from", 10);
				data.putStringArrayList("string_filepaths", filePaths);
				data.putInt("string_beforeshare_selectedfile_count", beforeShareSelectedFileCount);
				data.putInt("_PgIndex_", 3);
				appInterface.getLoyalObs().notifyBundle(data);
				
			}
			finish();
		}else if (appInterface.getLoyalObs().isInSearchPage()) {
			
			if(10 == fromType){
				Bundle data = new Bundle();
				data.putInt("string_from", 10);
				data.putStringArrayList("string_filepaths", filePaths);
				data.putInt("string_beforeshare_selectedfile_count", beforeShareSelectedFileCount);
				data.putInt("_PgIndex_", 2);
				appInterface.getLoyalObs().notifyBundle(data);
				
			}
			//finish activity
			finish();
		}else if (appInterface.getLoyalObs().isInReadySendPage()) {
			
			if(10 == fromType){
				Bundle data = new Bundle();
				data.putInt("string_from", 10);
				data.putStringArrayList("string_filepaths", filePaths);
				data.putInt("string_beforeshare_selectedfile_count", beforeShareSelectedFileCount);
				data.putInt("_PgIndex_", 1);
				appInterface.getLoyalObs().notifyBundle(data);
				
			}
			//finish activity
			finish();
		}else if (appInterface.getLoyalObs().isInDefaultPage()) {
			
			if(10 == fromType){
				// Only the default-page case clears the share entry mark before forwarding.
				resetEntryState();
				Bundle data = new Bundle();
				data.putInt("string_from", 10);
				data.putStringArrayList("string_filepaths", filePaths);
				data.putInt("string_beforeshare_selectedfile_count", beforeShareSelectedFileCount);
				data.putInt("_PgIndex_", 4);
				appInterface.getLoyalObs().notifyBundle(data);
				
			}
			//finish activity
			finish();
		}else{
			bRoute = false;
		}
		return bRoute;
	}
	private void handleShareState() {
		
		// True means finish at the end. It is cleared when routing already finished the activity
		// or when a dialog is left to finish it.
		boolean bGotoExp = true;
		
		if (7 == this.fromType) {
			QlinkProxyForQQ.getInstance().reportAction("0X8004AF8", 1);
		}
		
		//先检查下页面路由相关问题
		if (routeToPage()) {
			//routeToPage()已经结束了当前页面
			bGotoExp = false;
		}else{
			
			// These marks are set only when no open page took the share, so routed shares leave
			// them untouched.
			appInterface.getLoyalObs().setInQlinkPage(true);
			appInterface.getLoyalObs().markShareEntry();
		
			//进入快传模块
			int state = appInterface.getLoyalObs().getWorkState().mState;
			switch (state) {
				case 21:
					appInterface.getLoyalObs().stopWork();
					bGotoExp = gotoDefaultPage();
					break;
				case 1:
					bGotoExp = gotoDefaultPage();
					break;
				case 22:
				case 23:
					// A fromType 10 share during an active transfer dismisses any dialog the
					// observer is showing and then asks the user through the exit dialog instead
					// of opening pages.
					if(10 == fromType){
						resetTransferState();
						showExitDialog();
						bGotoExp = false;
					}else{
						gotoTransferPage();
					}
					break;
				case 31:
					if(10 == fromType){
						resetTransferState();
						showExitDialog();
						bGotoExp = false;
					}else{
						gotoTransferPage();
					}
					break;
				case 33:
					// In state 33, fromType 10 resets and starts over from the default page, while
					// other share types just reopen the transfer page.
					if(10 == fromType){
						appInterface.getLoyalObs().stopWork();
						bGotoExp = gotoDefaultPage();
					}else{
						gotoTransferPage();
					}
					break;
				case 32:
					appInterface.getLoyalObs().stopWork();
					bGotoExp = gotoDefaultPage();
					break;
				case 34:
					appInterface.getLoyalObs().stopWork();
					bGotoExp = gotoDefaultPage();
					break;
				default:
					bGotoExp = gotoDefaultPage();
					break;
			}
		}
		
		if (bGotoExp)
			finish();
	}
	
	/**
	 * Unlike the share path, no branch here depends on fromType, and no branch ends with a dialog
	 * except those reached through gotoDefaultPage.
	 */
	private void handleDefaultState() {
		
		boolean bGotoExp = true;
		
		//进入快传模块
		int state = appInterface.getLoyalObs().getWorkState().mState;
		// Read before any stopWork call below, so the transfer page opened in cases 21 and 32 gets
		// the peer from before the reset.
		String peerUin = appInterface.getLoyalObs().getWorkState().mPeerUin;
		switch (state) {
			case 21:
				appInterface.getLoyalObs().stopWork();
				bGotoExp = gotoDefaultPage();
				// States 21 and 32 are reset and still open both the default page and the transfer
				// page in that order, so the transfer page starts last, with the peer the reset cleared.
				gotoTransferPage(peerUin);
				break;
			case 1:
				bGotoExp = gotoDefaultPage();
				break;
			case 22:
			case 23:
				gotoTransferPage();
				break;
			case 31:
				gotoTransferPage();
				break;
			case 33:
				gotoTransferPage();
				break;
			case 32:
				appInterface.getLoyalObs().stopWork();
				bGotoExp = gotoDefaultPage();
				gotoTransferPage(peerUin);
				break;
			// State 34 resets like 21 and 32 but opens only the default page.
			case 34:
				appInterface.getLoyalObs().stopWork();
				bGotoExp = gotoDefaultPage();
				break;
			default:
				bGotoExp = gotoDefaultPage();
				break;
		}
		
		if (bGotoExp)
			finish();
	}

	// 确认后按对端状态进入传输页或默认页
	private void showExitDialog(){
		// Processor state 5, 2 or 4 opens the transfer page and then queues the shared files to
		// the current peer; any other state resets the work and opens the default page. Either way
		// the share mark is cleared and the activity finishes with no animation.
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (5 == appInterface.getLogicEngine().getProcessorState() ||
							2 == appInterface.getLogicEngine().getProcessorState() ||
							4 == appInterface.getLogicEngine().getProcessorState()) {
						
						//跳入传输界面，并发送文件
						gotoTransferPage();
						sendFileInfos();
					}else{
						appInterface.getLoyalObs().stopWork(); //reset
						//进入默认页面
						gotoDefaultPage();			
					}
					// gotoDefaultPage's return value is not checked here, so the activity finishes
					// even if a busy or error dialog was just shown.
					resetEntryState();
					dialog.dismiss();
					finish();
					QlinkProxyActivity.this.overridePendingTransition(0, 0);
				}};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				QlinkProxyActivity.this.overridePendingTransition(0, 0);
			}};
		DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				QlinkProxyActivity.this.overridePendingTransition(0, 0);
			}};
		// Because dismissal also finishes, closing the dialog by any means ends this activity.
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
				QlinkProxyActivity.this.overridePendingTransition(0, 0);
			}
		};
		// The observer owns this dialog; resetTransferState closes it through dismissDialog.
		appInterface.getLoyalObs().showDialog(QlinkProxyActivity.this, confirmListener, cancelListener, neutralListener, dismissListener);
		
	}
	
	//reset快传传输显示子状态
	private void resetTransferState(){
		appInterface.getLoyalObs().dismissDialog();
	}
	
	// 展示忙碌提示
	private void showBusyDialog(){
		// Mode 1 gives the sending message and mode 2 the receiving message, both naming the peer;
		// any other mode keeps the generic text.
		int nMode = appInterface.getLoyalObs().getWorkState().mMode;
		String strName = appInterface.getLoyalObs().getPeerDisplayName();
		String strErrTips = "出错误啦";
		switch (nMode) {
			case 1:
				strErrTips = "你当前正在使用面对面快传发送文件给" + strName + ",请稍候";
				break;
			case 2:
				strErrTips = "你当前正在使用面对面快传接收来着" + strName + "的文件,请稍候";
				break;
			default:
				break;
		}
		// The one listener dismisses the dialog and finishes the activity, which is why
		// gotoDefaultPage returns false after calling this.
		DialogUtil.createCustomDialog(QlinkProxyActivity.this, 230, getString(2131697570),
		  		strErrTips, 2131697552, 2131697552, 
		  		new DialogInterface.OnClickListener() {
			  		@Override
			  		public void onClick(DialogInterface paramDialog, int paramInt) {
			  			paramDialog.dismiss();
			  			finish();
					}
		}, null).show();
	}
	
	//进入默认页面
	private void gotoSendDefaultPage(){
		Intent intent = new Intent(QlinkProxyActivity.this, QlinkSendDefaultActivity.class);
		intent.putExtra("string_from", fromType);
		intent.putExtra("string_filepaths", filePaths);
		intent.putExtra("string_beforeshare_selectedfile_count", beforeShareSelectedFileCount);
		intent.putExtra("_INIT_SEND_IOS_", initSendIos);
		intent.putExtra("_FIRST_ENTER_", true);
		startActivity(intent);
		
		// Entry type 7 opens the send page with no transition; every other type uses the same
		// transition pair as the other pages.
		if (7 == fromType) {
			QlinkProxyActivity.this.overridePendingTransition(0, 0);
		} else {
			QlinkProxyActivity.this.overridePendingTransition(2130771994, 2130771995);
		}
	}
	
	//清除分享入口标记
	private void resetEntryState(){
		appInterface.getLoyalObs().resetShareEntry();
	}
	
	//扫码解析结果不对，弹框
	private void showErrorDialog(){
		// Shown for an unknown peer OS and for any exception in the scan branch; its button
		// finishes the activity.
		DialogUtil.createCustomDialog(QlinkProxyActivity.this, 230, getString(2131697570),
				getString(2131697653), 2131697552, 2131697552, 
		  		new DialogInterface.OnClickListener() {
			  		@Override
			  		public void onClick(DialogInterface paramDialog, int paramInt) {
			  			paramDialog.dismiss();
			  			finish();
					}
		}, null).show();
	}
}
