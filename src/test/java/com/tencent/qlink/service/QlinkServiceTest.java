/*
 * Drives the plug-in's bound service the way the host would. Each test starts a fresh process
 * through HostCalls and creates the runtime. It discards the runtime's first transfers, swaps the
 * engine's processor for a recorder, logs observer callbacks into screens, and binds QlinkService
 * through its AIDL stub. Commands arrive as SendMsg objects carrying a serializable under
 * KEY_DATA. Assertions then read back three things: the host's "qlink.notify" transfers, the
 * method names the processor recorder saw, and the observer's state and screen log.
 */
package com.tencent.qlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.qlink.adapter.QlinkLoyalObs;
import com.tencent.qlink.app.QlinkAppInterface;

import cooperation.qlink.IQlinkService;
import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.SendMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QlinkServiceTest {
    private final HostCalls host = new HostCalls();
    /**
     * Observer callbacks in arrival order, as "user <uin>", "click <type>" or "cmd <count>", so
     * one list shows both which callback fired and with what.
     */
    private final List<String> screens = new ArrayList<>();
    private QlinkAppInterface app;
    private IQlinkService service;

    @Before
    public void setUp() throws Exception {
        HostCalls.newProcess();
        app = HostCalls.runtime();
        // Waits up to 5 s for the first two transfers after the runtime starts. Clearing them next
        // means each test's await sees only what its own command caused.
        HostCalls.events(2);
        PluginInterface.transfers.clear();
        // Must come after runtime() because the engine only exists once the runtime is created.
        // From here on, the processor's int getters answer 3.
        host.recordProcessor(app.getLogicEngine());
        app.getLoyalObs().addObserver(new QlinkLoyalObs.Cb() {
            @Override
            protected void onUserInfoChanged(QlAndQQInterface.UserInfo userInfo) {
                screens.add("user " + userInfo.uin);
            }

            @Override
            protected void onDialogClicked(QlAndQQInterface.DailogClickInfo clickInfo) {
                screens.add("click " + clickInfo.type);
            }

            @Override
            protected void onTransCountChanged(int transCount) {
                screens.add("cmd " + transCount);
            }
        });
        // onBind yields the service's binder, and asInterface wraps it, so calls go through the
        // same IQlinkService methods the host uses.
        service = IQlinkService.Stub.asInterface(
                Robolectric.setupService(QlinkService.class).onBind(new Intent()));
    }

    @After
    public void tearDown() {
        app.getLiveManager().createLock("test").acquire();
    }

    private void send(String cmd, Serializable data) throws Exception {
        SendMsg msg = new SendMsg(cmd);
        msg.bundle.putSerializable(QlAndQQInterface.KEY_DATA, data);
        service.sendMsg(msg);
        // Main looper first, then the engine's, so work the service posts to either thread has run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        HostCalls.idleEngine();
    }

    @Test
    public void sendFileMsgsReportsAndSendsToThePeer() throws Exception {
        QlAndQQInterface.SendFileInfos infos = new QlAndQQInterface.SendFileInfos();
        infos.infos.add(new QlAndQQInterface.SendFileInfo());
        infos.infos.add(new QlAndQQInterface.SendFileInfo());
        send("cmd.sendfilemsgs", infos);
        Bundle report = HostCalls.await(1).get(0);
        // Both the file command and reportAction in the last test are expected to raise event 18,
        // carrying an action name.
        assertEquals(18, report.getInt("Event"));
        assertEquals("0X800476C", report.getString("action_name"));
        // The report's data is the number of infos sent: two SendFileInfo entries added above give
        // 2.
        assertEquals(2, report.getInt(QlAndQQInterface.KEY_DATA));
        assertTrue(host.processorCalls.contains("onSendFileInfos"));
    }

    @Test
    public void sendUserInfoUpdatesNickFriendAndScreens() throws Exception {
        QlAndQQInterface.UserInfo user = new QlAndQQInterface.UserInfo();
        user.uin = "20000";
        user.nick = "Peer";
        user.isFriend = true;
        send("cmd.senduserinfo", user);
        assertEquals("Peer", app.getLoyalObs().getNick("20000"));
        assertTrue(app.getLoyalObs().isFriend("20000"));
        assertEquals(Arrays.asList("user 20000"), screens);
    }

    @Test
    public void dialogClickStopsTheWork() throws Exception {
        // Starts from a busy state naming a peer, so the click's effect shows as mState dropping
        // to 1 and the peer uin being cleared.
        app.getLoyalObs().setWorkState(new QlAndQQInterface.WorkState(true, 23, "20000", "Peer", 2, 1, false));
        QlAndQQInterface.DailogClickInfo click = new QlAndQQInterface.DailogClickInfo();
        click.type = 4;
        send("cmd.senddailogclickinfo", click);
        QlAndQQInterface.WorkState state = app.getLoyalObs().getWorkState();
        assertEquals(1, state.mState);
        assertNull(state.mPeerUin);
        assertTrue(host.processorCalls.contains("stop"));
        assertEquals(Arrays.asList("click 4"), screens);
    }

    @Test
    public void heartIsAnsweredWithWorkStateAndCount() throws Exception {
        send("cmd.sendheart", null);
        Bundle reply = HostCalls.await(1).get(0);
        assertEquals(24, reply.getInt("Event"));
        QlAndQQInterface.WorkState state = (QlAndQQInterface.WorkState)
                reply.getBundle(QlAndQQInterface.KEY_DATA).getSerializable("wstate");
        assertEquals(1, state.mState);
        // 3 is the recorder's answer for int getters, so the count is expected to come from the
        // processor, not from stored state.
        assertEquals(3, state.mTransferingCount);
    }

    @Test
    public void simpleCmdReachesTheScreens() throws Exception {
        SendMsg msg = new SendMsg("cmd.sendsimplecmd");
        msg.bundle.putInt("cmd", 1);
        // No looper is idled here, so the screen callback must happen within sendMsg itself.
        service.sendMsg(msg);
        assertEquals(Arrays.asList("cmd 1"), screens);
    }

    @Test
    public void unknownCommandOrNoBundleDoNothing() throws Exception {
        // A recognised command with a null bundle must be ignored too: neither a reply, nor a
        // screen callback, nor a processor call may follow.
        send("cmd.unknown", new QlAndQQInterface.UserInfo());
        SendMsg bare = new SendMsg("cmd.sendheart");
        bare.bundle = null;
        service.sendMsg(bare);
        SendMsg bareFiles = new SendMsg("cmd.sendfilemsgs");
        bareFiles.bundle = null;
        service.sendMsg(bareFiles);
        shadowOf(Looper.getMainLooper()).idle();
        HostCalls.idleEngine();
        // await(0) does not wait; it only idles the main looper and returns whatever transfers
        // exist.
        assertTrue(HostCalls.await(0).isEmpty());
        assertTrue(screens.isEmpty());
        assertFalse(host.processorCalls.contains("onSendFileInfos"));
    }

    @Test
    public void eventsRaisedBeforeTheHostLoadsReachItInOrder() throws Exception {
        // Resets the proxy a second time, so its interface to the host is again not loaded when
        // the events below are raised.
        HostCalls.newProcess();
        QlinkProxyForQQ proxy = QlinkProxyForQQ.getInstance();
        proxy.reportAction("first", 1);
        proxy.notifyEvent16(2);
        proxy.getUserInfo("20000");
        // Nothing reaches the host until the main looper runs. await then expects all three events
        // in raise order, with getUserInfo's uin under KEY_DATA.
        assertTrue(PluginInterface.transfers.isEmpty());
        List<Bundle> sent = HostCalls.await(3);
        assertEquals(Arrays.asList(18, 16, 17), Arrays.asList(sent.get(0).getInt("Event"),
                sent.get(1).getInt("Event"), sent.get(2).getInt("Event")));
        assertEquals("first", sent.get(0).getString("action_name"));
        assertEquals("20000", sent.get(2).getString(QlAndQQInterface.KEY_DATA));
    }
}
