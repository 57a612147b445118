/*
 * Runs QlinkLogicEngine end to end under Robolectric against a second engine, whose peer
 * processors answer from the neighbouring loopback address. It covers sending over a joined
 * network or over this phone's own hotspot, receiving for an iPhone or from an Android phone, and
 * cancels, exits, heartbeat loss, lack of space, Wi-Fi restore and avatar fetch. Engine
 * notifications reach an observer and are stored in events as {event id, args}, while host reports
 * are read from PluginInterface.transfers by their "Event" number. Tests poll with waitFor and set
 * BIND_ADDRESS_PROPERTY around each transport start to choose its address. The static timer values
 * are shortened per test and reset in tearDown once the processor has stopped.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.app.AppConstants;
import com.tencent.qphone.base.util.MD5;
import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.external.QlinkJniProxy;
import com.tencent.qlink.service.QlinkProxyForQQ;
import com.tencent.qlink.util.QlinkUtil;

import cooperation.qlink.QlAndQQInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * This phone receives through QlinkLogicEngine (its hotspot, for an iPhone that joins it). The
 * sender that joins is played on its own loopback address by the project's own sending processor.
 */
@RunWith(RobolectricTestRunner.class)
public class QlinkLogicEngineTest {
    /** A loopback pair of its own per run, so runs side by side on one machine do not meet. */
    private static final int HOST = 100 + 2 * new Random().nextInt(70);
    /**
     * HOST is even and at most 238, so the peer's odd address, at most 239, stays within the last
     * octet's range.
     */
    private static final String IP = "127.0.0." + HOST;
    private static final String PEER_IP = "127.0.0." + (HOST + 1);
    private static final long UIN = 10001L;
    private static final long PEER_UIN = 20002L;
    /**
     * The pair key is given to this engine's start calls and to the peer's setPairKey, and it is
     * sent in the peer's connect and scan requests.
     */
    private static final int KEY = 4242;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every engine notification, as {event id, args}. The observer adds to it from engine
     * callbacks while the tests poll it, so each access locks the list.
     */
    private final List<Object[]> events = new ArrayList<>();
    private QlinkLogicEngine engine;
    private QlinkLogicEngine peerEngine;
    private Peer peer;
    private QlinkBaseProcessor otherPeer;

    /** The sender that joins: the project's sending processor, its answers to file requests held until released. */
    static class Peer extends QlinkNormalSendProcessor {
        /**
         * A count of 0 lets file requests through at once; a test swaps in a latch of 1 to hold
         * the answers. The await's result is ignored, so after 10 s the request is served anyway.
         */
        volatile CountDownLatch serve = new CountDownLatch(0);
        /**
         * Stays -1 until the peer receives an exit command, then holds the exit type this phone
         * sent.
         */
        volatile int exitReason = -1;

        Peer(QlinkLogicEngine engine) {
            super(engine);
        }

        @Override
        public void onFileRequest(int fromIp, int fromPort, String url, long requestId) {
            try {
                serve.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait drops the request without an answer.
                return;
            }
            super.onFileRequest(fromIp, fromPort, url, requestId);
        }

        @Override
        public void onRecvExitCmd(int peerIp, short peerPort, long peerUin, int type) {
            exitReason = type;
            super.onRecvExitCmd(peerIp, peerPort, peerUin, type);
        }
    }

    @Before
    public void setUp() {
        BaseApplicationImpl app = ((BaseApplicationImpl) RuntimeEnvironment.getApplication());
        // Two QlinkAppInterface instances share the one application, one per uin; the peer's
        // engine only hosts the peer processors.
        peerEngine = new QlinkAppInterface(app, String.valueOf(PEER_UIN)).getLogicEngine();
        engine = new QlinkAppInterface(app, String.valueOf(UIN)).getLogicEngine();
        engine.addObserver((o, arg) -> {
            synchronized (events) {
                events.add((Object[]) arg);
            }
        });
        peer = new Peer(peerEngine);
        QlinkProxyForQQ.getInstance().setContext(app);
        // The reports list is static and outlives a test, so it is emptied here and reported()
        // then sees only this test's reports.
        PluginInterface.transfers.clear();
    }

    /** Heartbeats every 100 ms, given up after 10. */
    private static void fastTimers() {
        // With these values, about 100 ms × 10 = 1 s of silence is tolerated before heartbeat
        // loss.
        QlinkLogicEngine.HEARTBEAT_INTERVAL_MS = 100;
        QlinkLogicEngine.MAX_HEARTBEAT_COUNT = 10;
    }

    @After
    public void tearDown() throws Exception {
        if (otherPeer != null) {
            otherPeer.stop();
        }
        // stopProcessor's work goes to the engine, and the latch posted after it counts down only
        // once the engine reaches it, so the next test does not start while this one is still
        // stopping.
        engine.stopProcessor();
        final CountDownLatch stopped = new CountDownLatch(1);
        QlinkLogicEngine.post(stopped::countDown);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // The timer values are static, so the defaults are restored for later tests.
        QlinkLogicEngine.HEARTBEAT_INTERVAL_MS = 1000;
        QlinkLogicEngine.MAX_HEARTBEAT_COUNT = 15;
        QlinkLogicEngine.SCAN_CONTACT_INTERVAL_MS = 5000;
        QlinkLogicEngine.CONNECT_TIMEOUT_MS = 5000;
    }

    /**
     * Polls for up to 10 s, idling the main looper each round so that broadcasts and posted
     * callbacks run. On timeout it fails with the named step.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private int count(int event) {
        synchronized (events) {
            int n = 0;
            for (Object[] e : events) if ((Integer) e[0] == event) n++;
            return n;
        }
    }

    /**
     * Returns the args of the first matching event, or null if none has arrived yet.
     */
    private Object[] args(int event) {
        synchronized (events) {
            for (Object[] e : events) if ((Integer) e[0] == event) return (Object[]) e[1];
            return null;
        }
    }

    private static WifiManager wifi() {
        return (WifiManager) ((BaseApplicationImpl) RuntimeEnvironment.getApplication()).getSystemService(Context.WIFI_SERVICE);
    }

    /** Starts this phone's hotspot and transport on its own address. */
    private void startReceiving() throws InterruptedException {
        // The transport binds to the property's address while it is set, so it is set only around
        // this start and cleared before the peer binds to its own address.
        System.setProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY, IP);
        engine.startForRecvFromIos(KEY, "QQ_ab_" + QlinkUtil.encodeUinKey(UIN));
        waitFor("receiver started", () -> engine.getProcessorState() == 1);
        System.clearProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY);
    }

    /** The peer joins and sends its connect request with the files queued for the connection. */
    private void join(QlAndQQInterface.SendFileInfos files) throws InterruptedException {
        startPeerTransport(peer);
        // The peer is put straight into state 4 with this phone as its target, instead of running
        // its own discovery. Its connect request then goes to IP with its local port and KEY.
        peer.peerUin = UIN;
        peer.peerIp = QlinkNetworkUtil.ipToInt(IP);
        peer.state = 4;
        if (files != null) {
            // The files are queued before the connect request so that they go with the connection.
            peer.onSendFileInfos(files);
        }
        peer.getProtocolProcessor().sendConnectContactInfo(peer.peerIp, (short) 0, UIN, "peer", 1,
                peer.getLocalPort(), KEY, 0);
        waitFor("connected", () -> count(QlinkLogicEngine.Event.EVENT_CONNECTED) == 1);
    }

    private QlAndQQInterface.SendFileInfos files(String... contents) throws Exception {
        QlAndQQInterface.SendFileInfos infos = new QlAndQQInterface.SendFileInfos();
        for (int i = 0; i < contents.length; i++) {
            File f = tmp.newFile("file" + i + ".txt");
            Files.write(f.toPath(), contents[i].getBytes(StandardCharsets.UTF_8));
            QlAndQQInterface.SendFileInfo info = new QlAndQQInterface.SendFileInfo();
            // Session ids start at 500, and message() looks messages up by the same numbers, so
            // the second file becomes message 501.
            info.sessionid = 500 + i;
            info.filePath = f.getPath();
            info.fileSize = f.length();
            infos.infos.add(info);
        }
        infos.strUin = String.valueOf(UIN);
        return infos;
    }

    private QlinkMessage message(long id) {
        // Linear search of the engine's message list; returns null if the id is absent.
        for (QlinkMessage m : engine.getMessages()) if (m.getMsgId() == id) return m;
        return null;
    }

    /** The files this phone told the host it received (event 15). */
    private List<String> reportedReceived() {
        List<String> paths = new ArrayList<>();
        for (Object r : reported(15)) {
            // Entries with bSend set belong to the sending side and are skipped. The paths are
            // compared with bare names such as "file0.txt".
            if (!((QlAndQQInterface.InsertFMFileInfo) r).bSend) paths.add(((QlAndQQInterface.InsertFMFileInfo) r).filePath);
        }
        return paths;
    }

    /** Starts the peer's transport on its own address, as the given processor's own start would. */
    private void startPeerTransport(QlinkBaseProcessor processor) {
        // Kept so that tearDown can stop it; the transport is started on PEER_IP with ports 9000
        // and 9001.
        otherPeer = processor;
        System.setProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY, PEER_IP);
        processor.getJniProxy().start(processor.getSelfUin(), (short) 9000, (short) 9001, processor.getJniNotifier());
        System.clearProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY);
        processor.getProtocolProcessor().start();
        processor.setPairKey(KEY);
    }

    /** The phone joins the network the plug-in enabled; DHCP names the peer as gateway. */
    private static void joinNetwork(String ssid) throws InterruptedException {
        // Waits for the plug-in to enable a network, then fakes joining it. The connection info
        // gets the given SSID and that network's id, and the DHCP gateway is PEER_IP so the peer
        // is looked for there. The app is granted the permission string, and a CONNECTED
        // network-state broadcast is sent.
        waitFor("network enabled", () -> shadowOf(wifi()).getLastEnabledNetwork() != null);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(ssid);
        shadowOf(joined).setNetworkId(shadowOf(wifi()).getLastEnabledNetwork().first);
        shadowOf(wifi()).setConnectionInfo(joined);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = QlinkNetworkUtil.ipToInt(PEER_IP);
        shadowOf(wifi()).setDhcpInfo(dhcp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.qidianpre.permission");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
    }

    private List<Object> reported(int event) {
        List<Object> data = new ArrayList<>();
        synchronized (PluginInterface.transfers) {
            for (Object[] t : PluginInterface.transfers) {
                // Each record's second element is a Bundle; its "Event" int selects the record,
                // and its KEY_DATA entry is what gets returned.
                Bundle b = (Bundle) t[1];
                if (b.getInt("Event") == event) data.add(b.get(QlAndQQInterface.KEY_DATA));
            }
        }
        return data;
    }

    private Boolean preConnectHit() {
        // Returns null until a performance report keyed actFilePreConnectHit arrives, then that
        // report's success flag.
        for (Object r : reported(19)) {
            QlAndQQInterface.ReportPerformanceInfo info = (QlAndQQInterface.ReportPerformanceInfo) ((QlAndQQInterface.ReportInfo) r).data;
            if ("actFilePreConnectHit".equals(info.key)) return info.success;
        }
        return null;
    }

    @Test
    public void sendsToAUserFoundByHotspotNameOverTheJoinedNetwork() throws Exception {
        // The peer plays a receiver whose hotspot SSID is formed from PEER_UIN the same way this
        // phone's is from UIN. The shadow scan offers only that SSID.
        String ssid = "QQ_ab_" + QlinkUtil.encodeUinKey(PEER_UIN);
        wifi().setWifiEnabled(true);
        ScanResult found = new ScanResult();
        found.SSID = ssid;
        shadowOf(wifi()).setScanResults(Collections.singletonList(found));
        QlinkRecvFromIosProcessor receiver = new QlinkRecvFromIosProcessor(peerEngine);
        startPeerTransport(receiver);
        // The receiver's state is set to 1 by hand, because its start was not run.
        receiver.state = 1;

        // Sending mode is expected to find the peer by its SSID in the scan results and report it
        // as found.
        engine.startForSend(KEY, String.valueOf(UIN));
        waitFor("user found", () -> count(QlinkLogicEngine.Event.EVENT_USERS_FOUND) == 1);
        assertArrayEquals(new Object[]{Collections.singleton(PEER_UIN)}, args(QlinkLogicEngine.Event.EVENT_USERS_FOUND));
        // The property stays set from connect until the connected event, so any transport this
        // phone starts in that span binds to IP.
        System.setProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY, IP);
        assertTrue(engine.connect(PEER_UIN));
        joinNetwork(ssid);
        waitFor("connected", () -> count(QlinkLogicEngine.Event.EVENT_CONNECTED) == 1);
        System.clearProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY);
        // State 5 is the state both sides reach once connected.
        assertEquals(5, engine.getProcessorState());
        waitFor("receiver connected", () -> receiver.getState() == 5);
        // the user connected to the one the scan offered first
        waitFor("pre-connect hit reported", () -> preConnectHit() != null);
        assertTrue(preConnectHit());

        assertTrue(engine.sendFiles(files("sent over the link")));
        // Waits for the single message's state to reach 103, after the file has arrived and its
        // result is back. The file lands in the save folder under its own name.
        waitFor("file received and its result back", () -> engine.getMessages().size() == 1
                && engine.getMessages().get(0).getState() == 103);
        assertEquals("sent over the link", new String(Files.readAllBytes(
                new File(FMSettings.getInstance().getSaveDir(), "file0.txt").toPath()), StandardCharsets.UTF_8));
    }

    /** A receiver scans this phone's hotspot and this phone connects to it. */
    private QlinkRecvFromIosProcessor connectScanningReceiver() throws Exception {
        // The receiving peer is put in state 1, and this phone starts a hotspot bound to IP. The
        // receiver then sends a scan request to IP with its local port and KEY, and this phone
        // must list PEER_UIN as found before connecting to it.
        QlinkRecvFromIosProcessor receiver = new QlinkRecvFromIosProcessor(peerEngine);
        startPeerTransport(receiver);
        receiver.state = 1;
        System.setProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY, IP);
        engine.startForCreateAP(KEY, "QQ_ab_" + QlinkUtil.encodeUinKey(UIN));
        waitFor("hotspot up", () -> count(QlinkLogicEngine.Event.EVENT_HOTSPOT_CREATED) == 1);
        System.clearProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY);

        receiver.getProtocolProcessor().sendScanContactInfo(QlinkNetworkUtil.ipToInt(IP), (short) 0, UIN, "receiver", 0,
                receiver.getLocalPort(), KEY, 0);
        waitFor("receiver listed", () -> count(QlinkLogicEngine.Event.EVENT_USERS_FOUND) == 1);
        assertArrayEquals(new Object[]{Collections.singleton(PEER_UIN)}, args(QlinkLogicEngine.Event.EVENT_USERS_FOUND));
        assertTrue(engine.connect(PEER_UIN));
        waitFor("connected", () -> count(QlinkLogicEngine.Event.EVENT_CONNECTED) == 1);
        waitFor("receiver connected", () -> receiver.getState() == 5);
        return receiver;
    }

    @Test
    public void sendsOverItsOwnHotspotToAReceiverThatScansIt() throws Exception {
        QlinkRecvFromIosProcessor receiver = connectScanningReceiver();
        assertTrue(engine.sendFiles(files("over the hotspot")));
        waitFor("file received and its result back", () -> engine.getMessages().size() == 1
                && engine.getMessages().get(0).getState() == 103);
        assertEquals("over the hotspot", new String(Files.readAllBytes(
                new File(FMSettings.getInstance().getSaveDir(), "file0.txt").toPath()), StandardCharsets.UTF_8));

        // a receiver that leaves for want of room (exit reason 2) fails what was left for that reason
        QlinkMessage left = new QlinkMessage(900, PEER_UIN, new QlinkMessage.NBFileSendInfo(), 0);
        left.setState(QlinkMessage.Status.STATUS_PENDING);
        Field processor = QlinkLogicEngine.class.getDeclaredField("processor");
        processor.setAccessible(true);
        ((QlinkBaseProcessor) processor.get(engine)).getMessageStore().addMessages(new ArrayList<>(Collections.singletonList(left)));
        // Exit type 2 is expected to mark the pending message STATUS_RECV_CANCELLED with error
        // code -1.
        receiver.getProtocolProcessor().sendExitCmd(QlinkNetworkUtil.ipToInt(IP), (short) 0, 2, 0);
        waitFor("disconnected", () -> count(QlinkLogicEngine.Event.EVENT_DISCONNECTED) == 1);
        assertEquals(QlinkMessage.Status.STATUS_RECV_CANCELLED, left.getState());
        assertEquals(-1, left.getErrorCode());
    }

    @Test
    public void connectedReceiverOutlastsItsScansExpiry() throws Exception {
        // A 100 ms connect timeout would expire a user seen only by scan. This receiver is
        // connected, so the later send must still reach it.
        QlinkLogicEngine.CONNECT_TIMEOUT_MS = 100;
        QlinkRecvFromIosProcessor receiver = connectScanningReceiver();
        Thread.sleep(2500); // past the expiry timer's first tick, well past twice the timeout
        assertTrue(engine.sendFiles(files("added later")));
        waitFor("file received", () -> engine.getMessages().size() == 1 && engine.getMessages().get(0).getState() == 103);
        engine.stopProcessor();
        // Stopping this phone is expected to take the receiver to state 8.
        waitFor("exit at the receiver", () -> receiver.getState() == 8);
    }

    @Test
    public void joinsTheSendersHotspotFindsItByScanAndAcceptsItsConnect() throws Exception {
        // Scan retries run every 100 ms here.
        QlinkLogicEngine.SCAN_CONTACT_INTERVAL_MS = 100;
        wifi().setWifiEnabled(true);
        String ssid = "QQ_ab_" + QlinkUtil.encodeUinKey(PEER_UIN);
        // The peer plays a sender that creates the hotspot, started by hand in state 1.
        QlinkCreateAPSendProcessor sender = new QlinkCreateAPSendProcessor(peerEngine);
        startPeerTransport(sender);
        sender.state = 1;

        System.setProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY, IP);
        // Receiving from an Android phone targets the hotspot named ssid, and the network join
        // below completes that.
        engine.startForRecvFromAndroid(KEY, ssid);
        waitFor("receiver started", () -> engine.getProcessorState() == 1);
        System.clearProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY);
        joinNetwork(ssid);
        // The sender's contact manager lists UIN once this phone's scan has reached it.
        waitFor("found by its scan", () -> sender.getContactMgr().containsContact(UIN));
        Thread.sleep(800); // longer than every scan try together: the sender's reply ended the scan
        // No connect failure and still state 1: the phone waits for the sender's connect.
        assertEquals(0, count(QlinkLogicEngine.Event.EVENT_CONNECT_FAILED));
        assertEquals(1, engine.getProcessorState());

        // The sender connects, and both ends must reach state 5.
        sender.connect(UIN);
        waitFor("connected", () -> count(QlinkLogicEngine.Event.EVENT_CONNECTED) == 1 && sender.getState() == 5);
        assertEquals(5, engine.getProcessorState());
    }

    @Test
    public void joinsReceivesEachFileIntoTheSaveFolderAndTellsPeerAndHost() throws Exception {
        startReceiving();
        // Receiving for an iPhone turns this phone's hotspot on.
        assertTrue(QlinkWifiAP.isWifiApOn());
        join(files("first file", "second, longer file"));

        // The messages carry the peer's session ids 500 and 501, and each must reach 103 once
        // received.
        waitFor("both files received", () -> engine.getMessages() != null && engine.getMessages().size() == 2
                && message(500).getState() == 103 && message(501).getState() == 103);
        // Once both files are done, the engine is expected to be in state 7.
        assertEquals(7, engine.getProcessorState());
        String saveDir = FMSettings.getInstance().getSaveDir();
        assertEquals("first file", new String(Files.readAllBytes(new File(saveDir, "file0.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("second, longer file", new String(Files.readAllBytes(new File(saveDir, "file1.txt").toPath()), StandardCharsets.UTF_8));
        // each result reached the sender, and the host heard of each file
        waitFor("results at the peer", () -> peer.getMessages().get(0).getState() == 103
                && peer.getMessages().get(1).getState() == 103);
        waitFor("host told", () -> reportedReceived().size() == 2);
        assertTrue(reportedReceived().containsAll(Arrays.asList("file0.txt", "file1.txt")));
        // The done count matches the two files received.
        assertEquals(2, engine.getDoneCount());
    }

    @Test
    public void stopForNextLetsTheProcessGoAndLeavesNoProcessorToAsk() throws Exception {
        startReceiving();
        Field processor = QlinkLogicEngine.class.getDeclaredField("processor");
        processor.setAccessible(true);
        otherPeer = (QlinkBaseProcessor) processor.get(engine); // a receiver ignores stopForNext: tearDown stops it
        engine.stopForNext(PEER_UIN);
        // stopForNext must leave no keep lock, so exactly one event 20 is reported. With no
        // processor left, the peer's app type reads as 0.
        waitFor("no keep lock left, so the exit timer armed", () -> reported(20).size() == 1);
        assertEquals(0, engine.getPeerAppType(String.valueOf(PEER_UIN)));
    }

    @Test
    public void cancelledFileIsNotKeptAndThePeersExitDisconnects() throws Exception {
        startReceiving();
        // A latch of 1 holds the peer's answers, so file 501 can be cancelled before any of its
        // data is served.
        peer.serve = new CountDownLatch(1);
        join(files("kept", "cancelled"));
        waitFor("file list", () -> engine.getMessages() != null && engine.getMessages().size() == 2
                && engine.getProcessorState() == 7);
        assertTrue(engine.cancelFile(501));
        waitFor("cancelled", () -> message(501).getState() == QlinkMessage.Status.STATUS_CANCELED);
        // The latch is released after the cancel, and file 500 then completes.
        peer.serve.countDown();
        waitFor("first received", () -> message(500).getState() == 103);
        // Gives a late transfer of 501 time to appear before checking that it stayed cancelled and
        // left no file.
        Thread.sleep(300);
        assertEquals(QlinkMessage.Status.STATUS_CANCELED, message(501).getState());
        String saveDir = FMSettings.getInstance().getSaveDir();
        assertTrue(new File(saveDir, "file0.txt").exists());
        assertFalse(new File(saveDir, "file1.txt").exists());

        // The peer sends exit type 1, after which this phone reports EVENT_DISCONNECTED with the
        // peer uin and ends in state 8.
        peer.getProtocolProcessor().sendExitCmd(peer.peerIp, peer.peerPort, 1, 0);
        waitFor("disconnected", () -> count(QlinkLogicEngine.Event.EVENT_DISCONNECTED) == 1);
        assertArrayEquals(new Object[]{PEER_UIN}, args(QlinkLogicEngine.Event.EVENT_DISCONNECTED));
        assertEquals(8, engine.getProcessorState());
    }

    @Test
    public void silentPeerEndsAsDisconnected() throws Exception {
        fastTimers();
        startReceiving();
        join(null);
        // 1500 ms is longer than the roughly 1 s of silence fastTimers allows, so only the
        // heartbeats can explain the link staying at state 5.
        Thread.sleep(1500); // heartbeats keep the link up
        assertEquals(5, engine.getProcessorState());
        assertEquals(0, count(QlinkLogicEngine.Event.EVENT_DISCONNECTED));
        // Once the peer's heartbeats stop, heartbeat loss disconnects and puts the engine back in
        // state 1.
        peer.stopHeartbeatTimer();
        waitFor("heartbeat loss", () -> count(QlinkLogicEngine.Event.EVENT_DISCONNECTED) == 1);
        assertEquals(1, engine.getProcessorState());
    }

    @Test
    public void noRoomStopsTheSessionAndHandsOnTheTempFiles() throws Exception {
        startReceiving();
        QlAndQQInterface.SendFileInfos huge = files("claims to be huge");
        // A size one byte over the free space FMSettings reports forces the lack-of-space path.
        huge.infos.get(0).fileSize = FMSettings.getInstance().getFreeSpace() + 1;
        join(huge);
        waitFor("no space", () -> count(QlinkLogicEngine.Event.EVENT_NO_SPACE) == 1);
        // The event's first arg is a Bundle holding the list of temp files under "tmpfile_list".
        Bundle tmpFiles = (Bundle) args(QlinkLogicEngine.Event.EVENT_NO_SPACE)[0];
        assertNotNull(tmpFiles.getStringArrayList("tmpfile_list"));
        assertEquals(QlinkMessage.Status.STATUS_FAILED, message(500).getState());
        // the receiver stops itself and tells the sender why (exit reason 2)
        waitFor("exit at the peer", () -> peer.exitReason == 2);
        // The engine then stops at state 0, and the hotspot is turned off.
        waitFor("stopped", () -> engine.getProcessorState() == 0);
        assertFalse(QlinkWifiAP.isWifiApOn());
    }

    @Test
    public void usersWifiComesBackAfterStop() throws Exception {
        fastTimers();
        WifiManager wifi = wifi();
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration SSIDs are quoted strings, hence the escaped quotes; the WifiInfo gets
        // the bare name.
        home.SSID = "\"HomeNet\"";
        int homeId = wifi.addNetwork(home);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setNetworkId(homeId);
        shadowOf(wifi).setConnectionInfo(info);
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // Maps the default data subscription to the same shadowed manager, so lookups by
        // subscription id see the data state set next.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        // Records the Wi-Fi and mobile data state before the hotspot changes it.
        engine.recordCurNetworkInfo();

        startReceiving();
        assertTrue(QlinkWifiAP.isWifiApOn());
        // The hotspot turns Wi-Fi off, while the engine still reports the recorded Wi-Fi state as
        // enabled.
        assertFalse(wifi.isWifiEnabled());
        assertTrue(engine.isWifiEnabled());
        engine.stopProcessor();
        // After the stop, Wi-Fi comes back, the hotspot is off and the home network is the one
        // re-enabled. Mobile data stays on, both in the engine's record and in the manager.
        waitFor("Wi-Fi back", wifi::isWifiEnabled);
        assertFalse(QlinkWifiAP.isWifiApOn());
        assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(engine.isMobileDataEnabled());
        assertTrue(QlinkNetworkMgr.isMobileDataEnabled(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void peersAvatarIsFetchedOverTheLinkAndAnnounced() throws Exception {
        startReceiving();
        join(null);
        // the peer serves the head image its host keeps under the triple-MD5 name
        String name = MD5.toMD5(String.valueOf(PEER_UIN));
        // The file name is MD5(MD5(MD5(uin) + uin) + uin), with the decimal uin appended at each
        // step.
        name = MD5.toMD5(name + PEER_UIN);
        name = MD5.toMD5(name + PEER_UIN);
        File head = new File(AppConstants.PATH_HEAD_HD + name + ".png");
        head.getParentFile().mkdirs();
        Files.write(head.toPath(), "peer face".getBytes(StandardCharsets.UTF_8));
        // The first call starts fetching the avatar from the peer over the link. The head-path
        // event then carries the peer uin, and a second call returns a local path holding the
        // fetched bytes.
        engine.getHeadPath(PEER_UIN);
        waitFor("avatar", () -> count(QlinkLogicEngine.Event.EVENT_HEAD_PATH_CHANGED) == 1);
        assertArrayEquals(new Object[]{PEER_UIN}, args(QlinkLogicEngine.Event.EVENT_HEAD_PATH_CHANGED));
        assertEquals("peer face", new String(Files.readAllBytes(new File(engine.getHeadPath(PEER_UIN)).toPath()), StandardCharsets.UTF_8));
    }
}
