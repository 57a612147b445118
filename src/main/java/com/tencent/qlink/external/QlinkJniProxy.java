/*
 * The transport between two phones on the Wi-Fi link: one UDP socket for the nearby commands and a
 * small HTTP server and client for the files, avatars and thumbnails. Everything that arrives or
 * finishes comes back through QlinkJniNotifier. IP addresses are ints in DhcpInfo's byte order
 * (QlinkNetworkUtil.intToIp). The address bound is the system property qlink.bind when set, else
 * the phone's Wi-Fi address, else every local address.
 */
package com.tencent.qlink.external;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tencent.qlink.core.QlinkNetworkUtil;
import com.tencent.qlink.util.QlinkAppUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each start builds a Session whose two loop threads feed the notifier. receiveCommands turns
 * datagrams into onData calls. acceptRequests hands each HTTP connection to readRequest, which
 * parks the socket under a new request id until acceptFile or refuseFile answers it. Downloads run
 * on the session's executor through download and fetch. Each public call copies the volatile
 * session field once and works on that copy, so after a racing stop it still holds the closed
 * session, whose cleared running flag suppresses callbacks.
 */
public class QlinkJniProxy {
    private static final String TAG = "QlinkJniProxy";
    /**
     * bindAddress reads this on every start. A non-empty value is resolved with
     * InetAddress.getByName, so a host name works as well as a literal address.
     */
    public static final String BIND_ADDRESS_PROPERTY = "qlink.bind";

    // error codes of onRecvDone/onSendDone
    private static final int ERR_NETWORK = 1;
    /**
     * fetch returns this when the status line is not 200, which includes the 404 that refuseFile
     * sends.
     */
    private static final int ERR_REFUSED = 2;
    /**
     * Only reported when an md5 was passed; fetchPortrait passes null.
     */
    private static final int ERR_MD5 = 3;
    /**
     * Checked against the declared Content-Length before the file is opened. With no length
     * header, total stays -1 and this check passes.
     */
    private static final int ERR_NO_SPACE = 4;

    // command datagram head: magic, cmd, cookie, seq
    private static final short MAGIC = 0x514c;
    /**
     * 2 + 2 + 8 + 4 bytes: short magic, char cmd, long cookie and int seq, all big-endian as
     * ByteBuffer writes by default. Datagrams shorter than this are dropped.
     */
    private static final int HEADER_SIZE = 16;
    /**
     * Sizes the single receive buffer for datagrams and the chunk used for file copies and
     * hashing.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Used for the connect timeout and for read timeouts on both served and fetched sockets, so a
     * stalled peer ends its transfer with an IOException after 30 s.
     */
    private static final int TIMEOUT_MS = 30 * 1000;
    /**
     * Progress callbacks go out at most once per 100 ms, plus one when the count reaches the
     * total.
     */
    private static final long PROGRESS_INTERVAL_MS = 100;
    /**
     * Bounds the join of each loop in Session.close, so stop waits at most about 2 s for the two
     * loops.
     */
    private static final long STOP_WAIT_MS = 1000;

    /**
     * Static, so ids keep rising across sessions and are never reused after a restart. The first
     * id handed out is 1.
     */
    private static final AtomicLong requestIds = new AtomicLong();

    private final Context context;
    /**
     * Null while stopped. Volatile so loop and executor threads see the latest value, which each
     * public method copies into a local before use.
     */
    private volatile Session session;

    /**
     * One start's sockets and threads. Callbacks are made only while it runs, so nothing reaches
     * the notifier once stop has returned.
     */
    private static final class Session {
        final QlinkJniNotifier notifier;
        final int udpPort;
        final InetAddress bindAddress;
        /**
         * Every callback checks this flag, and both loops test it before blocking again.
         */
        volatile boolean running = true;
        DatagramSocket udp;
        ServerSocket server;
        /**
         * Daemon threads named by TAG, so loops and transfers never keep the process alive.
         */
        final ThreadFactory threads = r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        };
        /**
         * A cached pool gives each request read, file send and download its own thread. shutdown
         * in close stops new tasks; tasks already running see their sockets closed and end through
         * their IOException paths.
         */
        final ExecutorService executor = Executors.newCachedThreadPool(threads);
        /**
         * Served connections waiting for acceptFile or refuseFile, keyed by request id. Removing
         * the entry is what lets only one of the two answer a request.
         */
        final Map<Long, Socket> requests = new ConcurrentHashMap<Long, Socket>();
        /**
         * The two loop threads, filled by start before they run and joined by close.
         */
        final List<Thread> loops = new ArrayList<Thread>();
        /**
         * Accepted clients and outgoing download sockets, which close shuts so that threads
         * blocked on them return. Entries leave through the static close helper.
         */
        final Set<Closeable> open = ConcurrentHashMap.newKeySet();

        Session(QlinkJniNotifier notifier, int udpPort, InetAddress bindAddress) {
            this.notifier = notifier;
            this.udpPort = udpPort;
            this.bindAddress = bindAddress;
        }

        void close() {
            // Cleared before any socket is closed, so a thread whose blocking call fails because
            // of this close finds the flag false and makes no callback.
            running = false;
            executor.shutdown();
            closeQuietly(udp);
            closeQuietly(server);
            for (Closeable c : open) {
                closeQuietly(c);
            }
            // Pending request sockets were closed in the loop above, since readRequest leaves them
            // in open; clearing the maps only drops the references.
            open.clear();
            requests.clear();
            // A socket closed while another thread is blocked in it keeps its port until that
            // thread has left, so the loops are waited for (not the one that may be calling).
            for (Thread loop : loops) {
                try {
                    if (loop != Thread.currentThread()) {
                        loop.join(STOP_WAIT_MS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public QlinkJniProxy(Context context) {
        this.context = context;
    }

    /**
     * Stops any previous session first, so a second start rebinds. On a bind failure the
     * half-built session is closed, onStart(false) is reported and session stays null. Ports
     * arrive as shorts and are masked, so 65535 passed as (short) -1 binds to 65535.
     */
    public synchronized boolean start(long selfUin, short webPort, short udpPort, QlinkJniNotifier notifier) {
        stop();
        Session s = null;
        try {
            // A null bind address makes InetSocketAddress use the wildcard address, which binds
            // every local interface.
            s = new Session(notifier, udpPort & 0xffff, bindAddress());
            s.udp = new DatagramSocket(new InetSocketAddress(s.bindAddress, udpPort & 0xffff));
            s.server = new ServerSocket();
            // Set before bind so the web port can be bound again right after a stop, even while
            // old connections sit in TIME_WAIT.
            s.server.setReuseAddress(true);
            s.server.bind(new InetSocketAddress(s.bindAddress, webPort & 0xffff));
        } catch (IOException e) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelLow, "start failed: " + e);
            if (s != null) {
                s.close();
            }
            notifier.onStart(false, webPort, udpPort);
            return false;
        }
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelLow, "start uin:" + selfUin + " address:" + s.bindAddress
                + " webPort:" + webPort + " udpPort:" + udpPort);
        // Published before the loops start and before onStart, so a caller reacting to
        // onStart(true) already finds the session.
        session = s;
        final Session started = s;
        // The factory is used directly instead of the executor so that close can join exactly
        // these two threads.
        s.loops.add(s.threads.newThread(() -> receiveCommands(started)));
        s.loops.add(s.threads.newThread(() -> acceptRequests(started)));
        for (Thread loop : s.loops) {
            loop.start();
        }
        notifier.onStart(true, webPort, udpPort);
        return true;
    }

    /**
     * Frees both ports before returning and ends every transfer; no callback follows.
     */
    public synchronized void stop() {
        Session s = session;
        // Cleared before close, so concurrent public calls that read it from here on return false.
        session = null;
        if (s != null) {
            s.close();
        }
    }

    /**
     * Port 0 sends to the command port both phones use.
     */
    public boolean sendData(int ip, short port, long peerUin, char cmd, byte[] data, long cookie, int seq) {
        Session s = session;
        // An ip of 0 is treated as no address and sends nothing.
        if (s == null || ip == 0) {
            return false;
        }
        // For example, port 0 on a session started with udpPort 6000 sends to 6000, and (short)
        // 40000 is masked back to 40000.
        int toPort = port == 0 ? s.udpPort : port & 0xffff;
        boolean ok;
        try {
            // The header carries no length field, so the receiver takes the rest of the datagram
            // as the body.
            ByteBuffer packet = ByteBuffer.allocate(HEADER_SIZE + data.length);
            packet.putShort(MAGIC).putChar(cmd).putLong(cookie).putInt(seq).put(data);
            s.udp.send(new DatagramPacket(packet.array(), packet.capacity(), toAddress(ip), toPort));
            ok = true;
        } catch (IOException e) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelLow, "sendData failed: " + e);
            ok = false;
        }
        // ok only means the datagram left this socket; UDP gives no delivery answer.
        if (s.running) {
            s.notifier.onSendData(ok, cookie);
        }
        return ok;
    }

    /**
     * Returns true once the download is queued. The outcome comes later through onRecvStart,
     * onRecvProgress and onRecvDone, each tagged with transferId.
     */
    public boolean recvFile(String url, String savePath, String md5, long id, long transferId) {
        return download(url, savePath, md5, transferId);
    }

    /**
     * Like recvFile, but the key is not the content's MD5, so it is not checked.
     */
    public boolean fetchPortrait(String url, String localPath, String key, long id, long transferId) {
        return download(url, localPath, null, transferId);
    }

    /**
     * Serves the file on the pending request. A missing file answers the request with an error
     * and returns false, with no send callbacks.
     */
    public boolean acceptFile(long requestId, long id, final String path, final long transferId) {
        final Session s = session;
        if (s == null) {
            return false;
        }
        // remove makes the answer one-shot: a second acceptFile or refuseFile for the same id
        // finds nothing and returns false.
        final Socket client = s.requests.remove(requestId);
        if (client == null) {
            return false;
        }
        // isFile also rejects a directory, which gets the same 404.
        if (path == null || !new File(path).isFile()) {
            respondError(s, client, "404 Not Found");
            return false;
        }
        // The send runs on the executor, so true only means it was queued.
        s.executor.execute(() -> sendFile(s, client, path, transferId));
        return true;
    }

    public boolean refuseFile(long requestId, long id, String reason) {
        Session s = session;
        if (s == null) {
            return false;
        }
        Socket client = s.requests.remove(requestId);
        if (client == null) {
            return false;
        }
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelLow, "refuseFile [" + requestId + "] " + reason);
        // The peer's fetch sees a non-200 status and reports ERR_REFUSED. The reason only reaches
        // the log.
        respondError(s, client, "404 Not Found");
        return true;
    }

    /**
     * Tries a non-empty system property first, then the Wi-Fi connection's address, and otherwise
     * returns null, which start turns into the wildcard address. An address of 0 means no Wi-Fi
     * connection and falls through.
     */
    private InetAddress bindAddress() throws IOException {
        String configured = System.getProperty(BIND_ADDRESS_PROPERTY);
        if (configured != null && configured.length() > 0) {
            return InetAddress.getByName(configured);
        }
        Object service = context == null ? null : context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (service instanceof WifiManager) {
            WifiInfo info = ((WifiManager) service).getConnectionInfo();
            if (info != null && info.getIpAddress() != 0) {
                return toAddress(info.getIpAddress());
            }
        }
        return null;
    }

    private void receiveCommands(Session s) {
        // Reused for every datagram; the body is copied out before the next receive overwrites it.
        byte[] buf = new byte[BUFFER_SIZE];
        while (s.running) {
            // A new packet each round, because receive shrinks a packet's length to the last
            // datagram, and a reused packet would cut the next one short.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                // Any receive failure, including the close done by stop, ends the loop instead of
                // retrying.
                s.udp.receive(packet);
            } catch (IOException e) {
                break;
            }
            ByteBuffer in = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
            // The length is checked before the magic is read, so a 1-byte datagram is dropped
            // without a BufferUnderflowException.
            if (packet.getLength() < HEADER_SIZE || in.getShort() != MAGIC) {
                QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelLow, "drop datagram from " + packet.getAddress());
                continue;
            }
            int cmd = in.getChar();
            long cookie = in.getLong();
            // seq is read past; onData gets only the command, body and cookie.
            in.getInt();
            byte[] body = new byte[in.remaining()];
            in.get(body);
            if (s.running) {
                // The sender's port is cast to short, so ports above 32767 arrive negative and
                // need masking with 0xffff.
                s.notifier.onData(toInt(packet.getAddress()), (short) packet.getPort(), cmd, body, cookie);
            }
        }
    }

    /**
     * Only accepts here. Each request is read on the executor, so one slow client cannot stall the
     * others.
     */
    private void acceptRequests(Session s) {
        while (s.running) {
            final Socket client;
            try {
                client = s.server.accept();
            } catch (IOException e) {
                break;
            }
            // Registered in open before the hand-off, so close can unblock readRequest while it
            // waits for the head.
            s.open.add(client);
            s.executor.execute(() -> readRequest(s, client));
        }
    }

    /**
     * Reads only the head and takes the target of a GET request line, for example "/f/12" from
     * "GET /f/12 HTTP/1.1". Anything else, including a read timeout, gets 400 and a closed socket.
     */
    private void readRequest(Session s, Socket client) {
        String target;
        try {
            client.setSoTimeout(TIMEOUT_MS);
            String[] requestLine = readHead(client.getInputStream()).split("\r\n")[0].split(" ");
            target = requestLine.length == 3 && "GET".equals(requestLine[0]) ? requestLine[1] : null;
        } catch (IOException e) {
            target = null;
        }
        if (target == null) {
            respondError(s, client, "400 Bad Request");
            return;
        }
        long requestId = requestIds.incrementAndGet();
        // The socket stays open and waits here until acceptFile or refuseFile takes it by this id.
        s.requests.put(requestId, client);
        if (s.running) {
            s.notifier.onFileRequest(toInt(client.getInetAddress()), client.getPort(), target, requestId);
        }
    }

    /**
     * Writes a 200 head whose Content-Length is the length read before copying, then copies the
     * file. Success needs the bytes sent to equal that length, so a file that grows or shrinks
     * during the copy reports failure.
     */
    private void sendFile(Session s, Socket client, String path, long transferId) {
        File file = new File(path);
        long total = file.length();
        long sent = 0;
        long begin = System.currentTimeMillis();
        long lastReport = 0;
        boolean ok;
        try (InputStream in = new FileInputStream(file)) {
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + total
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] buf = new byte[BUFFER_SIZE];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
                sent += n;
                long now = System.currentTimeMillis();
                // total > 0 skips progress for an empty file. sent == total forces a last report
                // even within 100 ms of the previous one.
                if (s.running && total > 0 && (sent == total || now - lastReport >= PROGRESS_INTERVAL_MS)) {
                    lastReport = now;
                    s.notifier.onSendProgress(path, sent, total, 0, 0, speed(sent, begin), 0, transferId);
                }
            }
            out.flush();
            ok = sent == total;
        } catch (IOException e) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelLow, "[" + transferId + "] send failed: " + e);
            ok = false;
        }
        // Closing ends the body for the peer, whose fetch reads until end of stream.
        close(s, client);
        if (s.running) {
            s.notifier.onSendDone(ok, ok ? 0 : ERR_NETWORK, path, speed(sent, begin), 0, transferId);
        }
    }

    /**
     * Queues the fetch and returns at once; the null checks are the only synchronous failures. For
     * a queued download on a running session, onRecvStart comes before onRecvDone.
     */
    private boolean download(final String url, final String savePath, final String md5, final long id) {
        final Session s = session;
        if (s == null || url == null || savePath == null) {
            return false;
        }
        s.executor.execute(() -> {
            if (s.running) {
                s.notifier.onRecvStart(savePath, 0, 0, id);
            }
            long begin = System.currentTimeMillis();
            // A one-element array lets fetch report the byte count back for the final speed, even
            // when it returns early.
            long[] got = new long[1];
            int err = fetch(s, url, savePath, md5, id, got, begin);
            if (s.running) {
                // Success carries an empty message; a failure carries "error" and the code, for
                // example "error 3" for an MD5 mismatch.
                s.notifier.onRecvDone(err == 0, err, err == 0 ? "" : "error " + err, savePath,
                        speed(got[0], begin), 0, id);
            }
        });
        return true;
    }

    /**
     * Returns 0 when the whole body was saved and, with an md5 given, matches it; else an ERR_ code.
     */
    private int fetch(Session s, String url, String savePath, String md5, long id, long[] got, long begin) {
        String plain = url.replaceAll("\\s", "");
        int hostStart = plain.indexOf("://") + 3;
        int pathStart = plain.indexOf('/', hostStart);
        String hostPort = pathStart < 0 ? plain.substring(hostStart) : plain.substring(hostStart, pathStart);
        String target = pathStart < 0 ? "/" : plain.substring(pathStart);
        int colon = hostPort.lastIndexOf(':');
        Socket socket = new Socket();
        // Added to open before any blocking call so close can abort the connect or the read. The
        // finally removes and closes it on every return.
        s.open.add(socket);
        try {
            String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
            // A non-numeric port throws NumberFormatException, which is caught below as
            // ERR_NETWORK.
            int port = colon < 0 ? 80 : Integer.parseInt(hostPort.substring(colon + 1));
            // Binding the local end to the session's address keeps the connection on that
            // interface; with a wildcard session the system picks the interface.
            if (s.bindAddress != null) {
                socket.bind(new InetSocketAddress(s.bindAddress, 0));
            }
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: " + hostPort
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            String[] head = readHead(in).split("\r\n");
            String[] status = head[0].split(" ");
            // For example, "HTTP/1.1 404 Not Found" splits with "404" second, giving ERR_REFUSED.
            if (status.length < 2 || !"200".equals(status[1])) {
                return ERR_REFUSED;
            }
            long total = -1;
            for (String line : head) {
                // The header name is matched case-insensitively, and 15 is the length of
                // "content-length:". A later duplicate header overrides an earlier one.
                if (line.toLowerCase().startsWith("content-length:")) {
                    total = Long.parseLong(line.substring(15).trim());
                }
            }
            File file = new File(savePath).getAbsoluteFile();
            file.getParentFile().mkdirs();
            // For example, a total of 5 000 000 with 4 000 000 usable bytes returns ERR_NO_SPACE
            // before the file is created.
            if (total > file.getParentFile().getUsableSpace()) {
                return ERR_NO_SPACE;
            }
            long lastReport = 0;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[BUFFER_SIZE];
                // Reads until end of stream, which the server marks by closing; Content-Length is
                // only compared afterwards.
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                    got[0] += n;
                    long now = System.currentTimeMillis();
                    if (s.running && total > 0 && (got[0] == total || now - lastReport >= PROGRESS_INTERVAL_MS)) {
                        lastReport = now;
                        s.notifier.onRecvProgress(savePath, got[0], total, 0, 0, speed(got[0], begin), 0, id);
                    }
                }
            }
            // The count must equal Content-Length, so a body cut short, or a response without that
            // header (total -1), is reported as ERR_NETWORK.
            if (got[0] != total) {
                return ERR_NETWORK;
            }
            // Compared case-insensitively with the lowercase hex from md5Hex; a null or empty md5
            // skips the check. A mismatching file is left on disk.
            if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(md5Hex(file))) {
                return ERR_MD5;
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelLow, "[" + id + "] recv failed: " + e);
            return ERR_NETWORK;
        } finally {
            close(s, socket);
        }
    }

    /**
     * Reads byte by byte up to the blank line so that no body byte is taken from the stream.
     * matched tracks progress through CR LF CR LF: the expected byte advances it, a stray CR
     * restarts it at 1, and any other byte drops it to 0; "a\r\n\r\n" goes 0,0,1,2,3,4. End of
     * stream, or about 8 KB without a blank line, throws.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0 || head.size() > 8192) {
                throw new IOException("bad http head");
            }
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString("US-ASCII");
    }

    /**
     * Writes a status with no body and closes. A write failure is only logged, and the socket is
     * closed either way.
     */
    private static void respondError(Session s, Socket client, String status) {
        try {
            client.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelLow, "respond failed: " + e);
        }
        close(s, client);
    }

    /**
     * Two lowercase hex digits per byte, 32 characters for MD5. %02x prints a negative byte as its
     * low eight bits, so (byte) -1 gives "ff".
     */
    private static String md5Hex(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[BUFFER_SIZE];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Bytes per second: 2 000 000 bytes in 500 ms gives 4 000 000. The elapsed time is at least 1
     * ms, so an instant transfer does not divide by zero.
     */
    private static int speed(long bytes, long begin) {
        return (int) (bytes * 1000 / Math.max(1, System.currentTimeMillis() - begin));
    }

    /**
     * Goes through the dotted string from QlinkNetworkUtil.intToIp, so getByName parses a literal
     * address without a name lookup.
     */
    private static InetAddress toAddress(int ip) throws IOException {
        return InetAddress.getByName(QlinkNetworkUtil.intToIp(ip));
    }

    private static int toInt(InetAddress address) {
        return QlinkNetworkUtil.ipToInt(address.getHostAddress());
    }

    /**
     * Removing the socket from open first keeps Session.close from closing it a second time.
     */
    private static void close(Session s, Closeable c) {
        s.open.remove(c);
        closeQuietly(c);
    }

    /**
     * Accepts null because start can fail before udp or server is set. Close errors are logged,
     * not thrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelLow, "close failed: " + e);
        }
    }
}
