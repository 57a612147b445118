/*
 * Runs two real transports, each a QlinkJniProxy bound to its own loopback address with a
 * QlinkProtocolProcessor on top, and checks what arrives at the other side. It covers decoded
 * commands, undecodable datagrams, restart after stop, and HTTP file transfers with progress and a
 * single done report. Phone stands in for QlinkLogicProcessor through a dynamic proxy: it records
 * every callback with its arguments and passes raw packets on to its protocol processor. A command
 * sent through a.pp therefore shows up as a decoded callback recorded on b. Tests wait with take,
 * which removes the first matching record, and afterwards use count to prove that nothing was
 * reported twice.
 */
package com.tencent.qlink.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.qlink.core.ProcessorCalls;
import com.tencent.qlink.core.QlinkLogicProcessor;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.core.QlinkNetworkUtil;
import com.tencent.qlink.core.QlinkProtocolProcessor;

import cooperation.qlink.QlinkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

/** Two transports on their own loopback addresses, each with the fixed ports 9000 (web) and 9001 (commands). */
@RunWith(RobolectricTestRunner.class)
public class QlinkTransportTest {
    /**
     * Distinct loopback addresses let both transports bind the same fixed ports on one host.
     */
    private static final String IP_A = "127.0.0.21";
    private static final String IP_B = "127.0.0.22";

    /**
     * Holds the source files and save paths, and is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Phone a;
    private Phone b;

    /** A processor that records every call, hands raw packets to its protocol processor as the real one does. */
    public static final class Phone implements InvocationHandler {
        /**
         * Returned from every processor method that returns a long.
         */
        final long uin;
        /**
         * Guarded by its own monitor: invoke appends and notifies, while take and count read under
         * the same lock.
         */
        final List<Object[]> calls = new ArrayList<>();
        /**
         * Every call on processor, from the notifier or from pp, comes to invoke below.
         */
        public final QlinkLogicProcessor processor = (QlinkLogicProcessor) Proxy.newProxyInstance(
                QlinkLogicProcessor.class.getClassLoader(), new Class<?>[]{QlinkLogicProcessor.class}, this);
        public final QlinkJniProxy jni = new QlinkJniProxy(RuntimeEnvironment.getApplication());
        /**
         * pp reports through the same processor, so its decoded callbacks are recorded too.
         */
        public final QlinkProtocolProcessor pp = new QlinkProtocolProcessor(processor, jni);
        /**
         * Set by a test to answer onFileRequest; volatile so that a handler set on the test thread
         * is visible where requests are delivered.
         */
        public volatile Consumer<Object[]> onRequest;

        public Phone(String ip, long uin) {
            this.uin = uin;
            // Fails the test at once if the ports cannot be bound; the protocol processor starts
            // only after that.
            assertTrue(start(ip));
            pp.start();
        }

        /** Starts the transport bound to {@code ip}, leaving the bind setting as it was. */
        public boolean start(String ip) {
            // The bind address is passed through a system property; setProperty returns the old
            // value so it can be put back.
            String before = System.setProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY, ip);
            try {
                // 9000 is the web port and 9001 the command port; the notifier turns transport
                // events into processor calls.
                return jni.start(uin, (short) 9000, (short) 9001, new QlinkJniNotifier(processor));
            } finally {
                // Restoring the property keeps the other phone, and later tests, from inheriting
                // this address.
                if (before == null) System.clearProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY);
                else System.setProperty(QlinkJniProxy.BIND_ADDRESS_PROPERTY, before);
            }
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            // Object methods are answered here, with identity for equals and hashCode, so the
            // proxy behaves as a plain object.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0]
                        : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "phone";
            }
            if (m.getName().equals("onRawPacket")) {
                // Raw packets go to the protocol processor, which decodes them and calls the
                // matching onRecv method back on this same proxy.
                pp.dispatchC2cData((Integer) args[0], (Short) args[1], (Integer) args[2], (byte[]) args[3], (Long) args[4]);
            } else if (m.getName().equals("onFileRequest") && onRequest != null) {
                onRequest.accept(args);
            }
            synchronized (calls) {
                calls.add(new Object[]{m.getName(), args});
                calls.notifyAll();
            }
            Class<?> r = m.getReturnType();
            // Each return type gets its default: the phone's own uin for long, zero for int and
            // short, false for boolean, and null otherwise. A null returned for a primitive type
            // would fail on unboxing.
            return r == long.class ? (Object) uin : r == int.class ? (Object) 0 : r == short.class ? (Object) (short) 0
                    : r == boolean.class ? (Object) false : null;
        }

        /** Takes the first call named {@code name}, waiting up to {@code ms}; null if none came. */
        public Object[] take(String name, long ms) throws InterruptedException {
            return ProcessorCalls.take(calls, name, ms);
        }

        public Object[] take(String name) throws InterruptedException {
            // Five seconds by default, for callbacks that cross the loopback network.
            return take(name, 5000);
        }

        /**
         * Counts only the records still in the list; take removes what it returns, so a non-zero
         * count after the takes means an extra report.
         */
        int count(String name) {
            synchronized (calls) {
                int n = 0;
                for (Object[] c : calls) if (name.equals(c[0])) n++;
                return n;
            }
        }
    }

    @Before
    public void setUp() {
        a = new Phone(IP_A, 10001L);
        b = new Phone(IP_B, 10002L);
    }

    @After
    public void tearDown() {
        // Stops both transports so that the next test can bind the same ports again.
        a.jni.stop();
        b.jni.stop();
    }

    private static int ip(String s) {
        return QlinkNetworkUtil.ipToInt(s);
    }

    /**
     * Compares the argument lists element by element, so boxed types must match: shorts and longs
     * need their casts or L suffixes.
     */
    private static void assertArgs(Object[] actual, Object... expected) {
        assertNotNull("callback missing", actual);
        assertEquals(Arrays.asList(expected), Arrays.asList(actual));
    }

    @Test
    public void eachCommandArrivesDecodedAtThePeersCallback() throws Exception {
        // Starting the transport first reports the local web port and then the remote command
        // port.
        assertArgs(a.take("setLocalPort"), (short) 9000);
        assertArgs(a.take("setRemotePort"), (short) 9001);
        // Commands are sent to port 0 and still reach b, which sees each one as coming from a's
        // address and port 9001.
        int to = ip(IP_B);
        int from = ip(IP_A);
        short port = 9001;
        a.pp.sendScanContactInfo(to, (short) 0, 10002L, "nickA", 1, (short) 9000, 31, 501L);
        // b's callback puts the number before the nick and has a 27 after the sent fields; the
        // final long comes through unchanged.
        assertArgs(b.take("onRecvScanContactInfo"), from, port, 10001L, 1, "nickA", (short) 9000, 31, 27, 501L);
        a.pp.sendScanContactInfoRsp(to, (short) 0, 10002L, "nickA", 2, (short) 9000, 32, 502L);
        assertArgs(b.take("onRecvScanContactInfoRsp"), from, port, 10001L, 2, "nickA", (short) 9000, 32, 502L);
        a.pp.sendConnectContactInfo(to, (short) 0, 10002L, "nickA", 3, (short) 9000, 33, 503L);
        assertArgs(b.take("onRecvConnectContactInfo"), from, port, 10001L, 3, "nickA", (short) 9000, 33, 503L);
        a.pp.sendConnectContactInfoRsp(to, (short) 0, 10002L, null, 0, (short) 9000, 34, 504L);
        // A null nick arrives as an empty string.
        assertArgs(b.take("onRecvConnectContactInfoRsp"), from, port, 10001L, 0, "", (short) 9000, 34, 504L);
        a.pp.sendAutoDiscoverInfo(to, (short) 0, 10002L, "nickA", 35, 4, 505L);
        assertArgs(b.take("onRecvAutoDiscoverInfo"), from, port, 10001L, "nickA", 35, 4, 27, 505L);
        a.pp.sendAutoDiscoverInfoRsp(to, (short) 0, 10002L, "nickA", 1, 36, 506L);
        assertArgs(b.take("onRecvAutoDiscoverInfoRsp"), from, port, 10001L, 1, "nickA", 36, 506L);
        // The dispose command carries query-style text; b reads the nick and k=37 from it and
        // reports the two fields between them as 0.
        String scan = "u=" + QlinkHelper.encodeUin("10001") + "&n=" + QlinkHelper.encodeNick("nickA") + "&k=37";
        a.pp.sendDisposeUserCmd(to, (short) 0, 10002L, scan, 507L);
        assertArgs(b.take("onRecvDisposeUserCmd"), from, port, 10001L, "nickA", 0, 0, 37, 507L);
        a.pp.sendDisposeUserCmdRsp(to, (short) 0, 10002L, "nickA", 38, 508L);
        assertArgs(b.take("onRecvDisposeUserCmdRsp"), from, port, 10001L, "nickA", 38, 508L);
        a.pp.sendFileSyncCmd(to, (short) 0, 10002L, 4242L, 2, -7, 509L);
        // Here the final 509 is not reported, and the negative -7 arrives unchanged; the exit
        // command likewise drops its final 510.
        assertArgs(b.take("onRecvFileSyncCmd"), from, port, 10001L, 4242L, 2, -7);
        a.pp.sendExitCmd(to, (short) 0, 1, 510L);
        assertArgs(b.take("onRecvExitCmd"), from, port, 10001L, 1);

        ArrayList<QlinkMessage.NBFileSendInfo> files = new ArrayList<>();
        // Two entries, with only the second carrying thumbnail fields, so the test can check that
        // absent thumb fields stay null.
        for (int i = 0; i < 2; i++) {
            QlinkMessage.NBFileSendInfo info = new QlinkMessage.NBFileSendInfo();
            info.setFileId(900L + i);
            info.setFileName("f" + i + ".jpg");
            info.setFileSize(1000L * (i + 1));
            info.setFileMd5("md5-" + i);
            info.setFileUrl("http://{fromip}:9000/?file" + i);
            if (i == 1) {
                info.setThumbMd5("thumbmd5");
                info.setThumbUrl("http://{fromip}:9000/?thumb");
            }
            files.add(info);
        }
        a.pp.sendNearbyInfoRespSecretly(to, (short) 0, 10002L, files, null);
        // The callback holds the sender address, the port, the sender's uin and the list of
        // entries.
        Object[] got = b.take("onRecvNearbyFileInfo");
        assertArgs(Arrays.copyOf(got, 3), from, port, 10001L);
        @SuppressWarnings("unchecked")
        List<QlinkMessage.NBFileSendInfo> list = (List<QlinkMessage.NBFileSendInfo>) got[3];
        assertEquals(2, list.size());
        for (int i = 0; i < 2; i++) {
            QlinkMessage.NBFileSendInfo info = list.get(i);
            assertArgs(new Object[]{info.getFileId(), info.getFileName(), info.getFileSize(), info.getFileMd5(),
                            info.getFileUrl(), info.getThumbMd5(), info.getThumbUrl()},
                    900L + i, "f" + i + ".jpg", 1000L * (i + 1), "md5-" + i, "http://{fromip}:9000/?file" + i,
                    i == 1 ? "thumbmd5" : null, i == 1 ? "http://{fromip}:9000/?thumb" : null);
        }

        // a reply goes back to the sender's address and port; the sent cookie comes back
        b.pp.sendConnectContactInfoRsp(from, port, 10001L, "nickB", 0, (short) 9000, 39, 511L);
        // The reply sent back to from and port reaches a, with b's address and uin.
        assertArgs(a.take("onRecvConnectContactInfoRsp"), ip(IP_B), port, 10002L, 0, "nickB", (short) 9000, 39, 511L);
        // a's onSendData reports success with 501, the cookie of its first command; take returns
        // the oldest matching record.
        assertArgs(a.take("onSendData"), true, 501L);
    }

    @Test
    public void datagramsThatDoNotParseAreDropped() throws Exception {
        // A plain UDP socket on a's address sends three bytes straight to b's command port,
        // outside the transport.
        try (DatagramSocket raw = new DatagramSocket(0, InetAddress.getByName(IP_A))) {
            byte[] junk = {1, 2, 3};
            raw.send(new DatagramPacket(junk, junk.length, InetAddress.getByName(IP_B), 9001));
        }
        // Two sends through a's transport whose short payloads give b no scan or file sync
        // callback.
        a.jni.sendData(ip(IP_B), (short) 0, 10002L, (char) 0x103, new byte[]{(byte) 0xff, (byte) 0xff, 1}, 1L, 1);
        a.jni.sendData(ip(IP_B), (short) 0, 10002L, (char) 0x108, new byte[]{8, 1}, 2L, 2);
        // A valid exit command after these shows that b still receives and decodes.
        a.pp.sendExitCmd(ip(IP_B), (short) 0, 2, 3L);
        assertArgs(b.take("onRecvExitCmd"), ip(IP_A), (short) 9001, 10001L, 2);
        // At least three packets reached onRawPacket, yet none of them produced a scan or file
        // sync callback.
        for (int i = 0; i < 3; i++) assertNotNull(b.take("onRawPacket"));
        assertEquals(0, b.count("onRecvScanContactInfo") + b.count("onRecvFileSyncCmd"));
    }

    @Test
    public void stopFreesThePortsAndEndsTheCallbacks() throws Exception {
        // Twenty stop-start cycles show that the ports can be bound again as soon as stop returns.
        for (int i = 0; i < 20; i++) {
            b.jni.stop();
            assertTrue("start at once after stop " + i, b.start(IP_B));
        }
        b.jni.stop();
        a.pp.sendExitCmd(ip(IP_B), (short) 0, 1, 1L);
        // While b is stopped, nothing reaches it within 300 ms.
        assertNull(b.take("onRawPacket", 300));
        assertTrue(b.start(IP_B));
        a.pp.sendExitCmd(ip(IP_B), (short) 0, 1, 1L);
        assertArgs(b.take("onRecvExitCmd"), ip(IP_A), (short) 9001, 10001L, 1);
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content the same on every run for a given size.
        new Random(size).nextBytes(data);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Upper-case hex MD5 of the whole file, the form passed to recvFile for checking the download.
     */
    private static String md5(File f) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            hex.append(String.format("%02X", x));
        }
        return hex.toString();
    }

    /** a serves {@code path} on every request under transfer id {@code id}; b's request url is recorded. */
    private void serve(String path, long id) {
        // args[3] names the request to answer, and id fills both id slots of acceptFile.
        a.onRequest = args -> a.jni.acceptFile((Long) args[3], id, path, id);
    }

    /** The last download progress of {@code p}; every one reports the whole size as total. */
    private static Object[] lastProgress(Phone p) throws InterruptedException {
        Object[] last = null;
        // Drains the progress reports without waiting; each must carry the same total in slot 2 as
        // the one before it.
        for (Object[] r = p.take("onRecvProgress", 0); r != null; r = p.take("onRecvProgress", 0)) {
            assertEquals(r[2], last == null ? r[2] : last[2]);
            last = r;
        }
        assertNotNull(last);
        return last;
    }

    @Test
    public void fileIsFetchedWholeWithProgressAndOneDone() throws Exception {
        // 3 × 1,048,576 + 17 = 3,145,745 bytes.
        File src = file("big.bin", 3 * 1024 * 1024 + 17);
        serve(src.getPath(), 42L);
        String save = new File(tmp.getRoot(), "in/big.bin").getPath();
        // the url as the sender builds it: base64 text ending in a line break, "{fromip}" already replaced
        assertTrue(b.jni.recvFile("http://" + IP_A + ":9000/?QUJD+/x=\n", save, md5(src), 42L, 42L));

        Object[] request = a.take("onFileRequest");
        // a sees the request from b's address with the url's path, its trailing line break
        // removed: /?QUJD+/x=.
        assertArgs(Arrays.copyOf(request, 3), ip(IP_B), request[1], "/?QUJD+/x=");
        // onRecvStart gives the save path, two zero sizes and transfer id 42.
        assertArgs(b.take("onRecvStart"), save, 0L, 0L, 42L);
        // Allows ten seconds for the whole 3 MiB download to finish.
        Object[] done = b.take("onRecvDone", 10000);
        // Slots 0, 1, 3 and 6 of onRecvDone hold success, code 0, the save path and the transfer
        // id.
        assertArgs(new Object[]{done[0], done[1], done[3], done[6]}, true, 0, save, 42L);
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(new File(save).toPath()));
        // The last progress report has both done and total equal to the file length.
        assertArgs(Arrays.copyOf(lastProgress(b), 3), save, src.length(), src.length());
        Object[] sent = a.take("onSendDone");
        assertArgs(new Object[]{sent[0], sent[5]}, true, 42L);
        Object[] sendProgress = a.take("onSendProgress");
        // Slot 2 of the first send progress report is the full file length.
        assertEquals(src.length(), sendProgress[2]);
        Thread.sleep(200);
        // After 200 ms, no second done report has arrived on either side.
        assertEquals(0, b.count("onRecvDone") + a.count("onSendDone"));
    }

    @Test
    public void thumbnailIsFetchedWithoutAContentCheck() throws Exception {
        File thumb = file("thumb.png", 2000);
        serve(thumb.getPath(), 142L);
        String save = new File(tmp.getRoot(), "thumb/t.png").getPath();
        // The md5 given here is wrong on purpose, yet the fetch succeeds, showing that portraits
        // skip the content check.
        assertTrue(b.jni.fetchPortrait("http://" + IP_A + ":9000/?t=avatar", save, "not-the-md5", 142L, 142L));
        Object[] done = b.take("onRecvDone");
        assertArgs(new Object[]{done[0], done[3], done[6]}, true, save, 142L);
        assertArrayEquals(Files.readAllBytes(thumb.toPath()), Files.readAllBytes(new File(save).toPath()));
        // The last progress report shows all 2000 bytes of 2000.
        assertArgs(Arrays.copyOf(lastProgress(b), 3), save, 2000L, 2000L);
    }

    @Test
    public void refusedMissingAndMismatchedFilesFailOnce() throws Exception {
        File src = file("a.txt", 500);
        String save = new File(tmp.getRoot(), "r.txt").getPath();

        // a refuses the request, so b's download fails with transfer id 1.
        a.onRequest = args -> a.jni.refuseFile((Long) args[3], 1L, "not find msg");
        b.jni.recvFile("http://" + IP_A + ":9000/?x", save, md5(src), 1L, 1L);
        Object[] done = b.take("onRecvDone");
        assertArgs(new Object[]{done[0], done[6]}, false, 1L);

        boolean[] accepted = {true};
        // accepted keeps acceptFile's result, which must be false for a path that does not exist.
        a.onRequest = args -> accepted[0] = a.jni.acceptFile((Long) args[3], 2L, tmp.getRoot() + "/none", 2L);
        b.jni.recvFile("http://" + IP_A + ":9000/?y", save, md5(src), 2L, 2L);
        done = b.take("onRecvDone");
        // Removes request records from a's list before the counts below.
        a.take("onFileRequest");
        a.take("onFileRequest");
        assertArgs(new Object[]{done[0], done[6], accepted[0]}, false, 2L, false);
        // Neither of the failed downloads started any sending on a.
        assertEquals(0, a.count("onSendProgress") + a.count("onSendDone"));

        serve(src.getPath(), 3L);
        // The file is served correctly, but this md5 does not match it, so b fails while a still
        // reports its send as done.
        b.jni.recvFile("http://" + IP_A + ":9000/?z", save, "0123456789abcdef0123456789abcdef", 3L, 3L);
        done = b.take("onRecvDone");
        assertArgs(new Object[]{done[0], done[6]}, false, 3L);
        assertArgs(new Object[]{a.take("onSendDone")[0]}, true);

        Thread.sleep(200);
        // After 200 ms, each side has no further done report beyond the ones taken.
        assertEquals(0, b.count("onRecvDone"));
        assertEquals(0, a.count("onSendDone"));
    }
}
