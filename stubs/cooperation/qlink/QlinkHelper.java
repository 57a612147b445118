/* Stand-in for the host's helper for the plug-in: the text carried by the pairing QR code and the scan packet, and the unread flag of received files (not part of the plug-in). */
package cooperation.qlink;

import android.content.Context;
import android.util.Base64;

import com.tencent.qphone.base.util.BaseApplication;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class QlinkHelper {

    private static final String QR_PREFIX = "qqf2f://qf/?";
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static class QRScanInfo {
        public String uin;
        public String nick;
        public String pairKey;
        public String deviceType;
        public String peerUin;
        public String peerNick;
        public String ssid;
    }

    public static String encodeUin(String uin) {
        return encode(uin);
    }

    public static String encodeNick(String nick) {
        return encode(nick);
    }

    /**
     * The scan info travels as Base64 text; null when there is nothing to encode.
     */
    public static String encodeScanInfo(String scanInfo) {
        return encode(scanInfo);
    }

    public static String decodeScanInfo(String data) {
        return decode(data);
    }

    /**
     * Reads "u=..&n=..&o=..&k=..&p=.." (uin and nick encoded as by encodeUin/encodeNick); null when
     * the text has no uin or no pair key.
     */
    public static QRScanInfo parseScanInfo(String text) {
        if (text == null) {
            return null;
        }
        QRScanInfo info = new QRScanInfo();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if ("u".equals(key)) {
                info.uin = decode(value);
            } else if ("n".equals(key)) {
                info.nick = urlDecode(decode(value));
            } else if ("o".equals(key)) {
                info.deviceType = value;
            } else if ("k".equals(key)) {
                info.pairKey = value;
            } else if ("p".equals(key)) {
                info.ssid = value;
            }
        }
        if (info.uin == null || info.pairKey == null) {
            return null;
        }
        info.peerUin = info.uin;
        info.peerNick = info.nick;
        return info;
    }

    /**
     * Reads the text of a pairing QR code ("qqf2f://qf/?" then the scan info); null for any other text.
     */
    public static QRScanInfo parseQRScanInfo(String content) {
        if (content == null || !content.startsWith(QR_PREFIX)) {
            return null;
        }
        return parseScanInfo(content.substring(QR_PREFIX.length()));
    }

    public static boolean readRecvFileUnreadFlag(String uin) {
        return BaseApplication.getContext().getSharedPreferences("qlink_unread", Context.MODE_PRIVATE)
                .getBoolean("recv_unread_" + uin, false);
    }

    public static void saveRecvFileUnreadFlag(String uin, boolean unread) {
        BaseApplication.getContext().getSharedPreferences("qlink_unread", Context.MODE_PRIVATE)
                .edit().putBoolean("recv_unread_" + uin, unread).apply();
    }

    private static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    private static String decode(String data) {
        if (data == null) {
            return null;
        }
        try {
            return new String(Base64.decode(data, FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String urlDecode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
