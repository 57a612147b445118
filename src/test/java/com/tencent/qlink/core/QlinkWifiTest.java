/*
 * Checks QlinkNetworkMgr's Wi-Fi work against Robolectric's shadow WifiManager: finding peers by
 * hotspot name, joining a peer's hotspot, and running the phone's own hotspot through QlinkWifiAP.
 * Results reach the test through the recording processor from ProcessorCalls. They are awaited by
 * method name with a timeout, because the manager reports after the calls that start the work
 * return. Tests that create a manager stop it before their final checks. The last test calls
 * QlinkWifiAP directly and collects its reports with the Results callback.
 */
package com.tencent.qlink.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tencent.common.app.PhoneWifiManager;
import com.tencent.mobileqq.qmethodmonitor.monitor.QdPandora;
import com.tencent.qlink.engine.QlinkLogicEngine;
import com.tencent.qlink.util.QlinkUtil;
import com.tencent.qphone.base.util.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QlinkWifiTest {
    private final ProcessorCalls calls = new ProcessorCalls();

    /**
     * The application's WifiManager, whose shadow the tests set up and whose state the code under
     * test reads back.
     */
    private static WifiManager wifi() {
        return (WifiManager) BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Only the SSID is set, since names are all the scan test varies.
     */
    private static ScanResult ap(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        return r;
    }

    @Test
    public void scanListsTheUsersNamedByNearbyHotspots() throws Exception {
        new QlinkLogicEngine(null); // the engine thread the supplicant posts to
        // A peer's name is built as QQ_, two characters, an underscore and the key from
        // QlinkUtil.encodeUinKey; the scan must map 10001 back to this full name.
        String a = "QQ_ab_" + QlinkUtil.encodeUinKey(10001L);
        String b = "QQ_cd_" + QlinkUtil.encodeUinKey(20002L);
        // HomeNet and QQ_ef_notauin are the two names that must not appear in the map, leaving
        // exactly the two encoded peers.
        shadowOf(wifi()).setScanResults(Arrays.asList(ap(a), ap("HomeNet"), ap(b), ap("QQ_ef_notauin")));
        QlinkNetworkMgr networkMgr = new QlinkNetworkMgr(calls.processor);
        networkMgr.scanUserByHotspot();
        // The scan reports asynchronously, so the test waits up to five seconds for the map.
        Object[] scanned = calls.await("onContactMapUpdate", 5000);
        networkMgr.stop();
        Map<Long, String> expected = new HashMap<>();
        expected.put(10001L, a);
        expected.put(20002L, b);
        assertEquals(expected, scanned[0]);
    }

    @Test
    public void joiningAPeersHotspotReportsThePeerAsGateway() throws Exception {
        new QlinkLogicEngine(null);
        QlinkNetworkMgr networkMgr = new QlinkNetworkMgr(calls.processor);
        networkMgr.connectHotspot("QQ_ab_123", true);
        // the phone joins the network the plug-in enabled; DHCP names the peer as gateway
        ShadowWifiManager air = shadowOf(wifi());
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("QQ_ab_123");
        // getLastEnabledNetwork().first is the id of the network that connectHotspot enabled, so
        // the faked connection matches it.
        shadowOf(joined).setNetworkId(air.getLastEnabledNetwork().first);
        air.setConnectionInfo(joined);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = QlinkNetworkUtil.ipToInt("127.0.0.3");
        air.setDhcpInfo(dhcp);
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.qidianpre.permission"); // as the system holds it
        BaseApplication.getContext().sendBroadcast(connected);
        // Running the main looper delivers the queued broadcast; without it no receiver sees the
        // connection.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{dhcp.gateway}, calls.await("onConnectSuccess", 3000));
        networkMgr.stop();
        assertTrue(wifi().getConfiguredNetworks().isEmpty()); // the peer's network is not kept
    }

    @Test
    public void hotspotComesUpOnThePhoneRadioAndReportsItsClosing() throws Exception {
        QlinkNetworkMgr networkMgr = new QlinkNetworkMgr(calls.processor);
        networkMgr.createHotspot("QQ_ab_123");
        // onSendResult reports success, the hotspot name and code 0.
        assertArrayEquals(new Object[]{true, "QQ_ab_123", 0}, calls.await("onSendResult", 3000));
        assertTrue(QlinkWifiAP.isWifiApOn());
        // Wi-Fi is off while the phone's own hotspot is on.
        assertFalse(wifi().isWifiEnabled());

        QlinkWifiSupplicant.setWifiEnabled(true); // the radio gives up the hotspot for Wi-Fi
        // The closing arrives as onStringIntEvent with the hotspot's name and code 13.
        assertArrayEquals(new Object[]{"QQ_ab_123", 13}, calls.await("onStringIntEvent", 3000));

        // A new hotspot can be started after the previous one closed.
        networkMgr.createHotspot("QQ_ab_456");
        assertArrayEquals(new Object[]{true, "QQ_ab_456", 0}, calls.await("onSendResult", 3000));
        networkMgr.stop();
        assertFalse(QlinkWifiAP.isWifiApOn());
        // After stop, the hotspot name reads back as QdPandora.getModel() rather than QQ_ab_456.
        assertEquals(QdPandora.getModel(), QlinkWifiAP.getWifiApSsid());
        // Waits 1.2 seconds, so a closing report would have time to arrive, then checks that none
        // did.
        Thread.sleep(1200);
        assertNull(calls.await("onStringIntEvent", 0)); // a closed hotspot is not reported
    }

    /** Collects onCreateResult reports as "ok ssid code". */
    static class Results implements QlinkWifiAP.WifiApCallback {
        /**
         * Reports in arrival order, guarded by this object's monitor.
         */
        final List<String> created = new ArrayList<>();

        @Override
        public synchronized void onCreateResult(boolean success, String ssid, int errCode) {
            created.add(success + " " + ssid + " " + errCode);
            // Wakes await so it can recheck the count.
            notifyAll();
        }

        @Override
        public void onHotspotClosed(String ssid, int errCode) {
        }

        /**
         * Waits until n reports arrived or ms passed, and returns the list either way, so a
         * missing report shows as a short list instead of a hang.
         */
        synchronized List<String> await(int n, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (created.size() < n && System.currentTimeMillis() < end) {
                // Math.max keeps the timeout at least 1, because wait(0) would block with no time
                // limit.
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return created;
        }
    }

    /**
     * Wraps the application context so that WIFI_SERVICE yields the given radio and every other
     * service comes from the real context.
     */
    private static Context withRadio(final WifiManager radio) {
        return new ContextWrapper(BaseApplication.getContext()) {
            @Override
            public Object getSystemService(String name) {
                return WIFI_SERVICE.equals(name) ? radio : super.getSystemService(name);
            }
        };
    }

    @Test
    public void hotspotCreationFailures() throws Exception {
        Results results = new Results();
        Context app = BaseApplication.getContext();
        // Android's own WifiManager has no setWifiApEnabled
        assertFalse(new QlinkWifiAP(((ContextWrapper) app).getBaseContext(), results).createWifiAp("QQ_a", null));
        // a radio that refuses the hotspot
        WifiManager refusing = new PhoneWifiManager(app) {
            @Override
            public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
                return false;
            }
        };
        // QQ_b fails at once because this radio's setWifiApEnabled returns false.
        assertFalse(new QlinkWifiAP(withRadio(refusing), results).createWifiAp("QQ_b", null));
        // the hotspot comes up, but under another name (its settings changed meanwhile)
        QlinkWifiAP ap = new QlinkWifiAP(app, results);
        // createWifiAp succeeds here; the failure for QQ_c is reported later through
        // onCreateResult.
        assertTrue(ap.createWifiAp("QQ_c", null));
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "Phone";
        // The access point configuration now names Phone, so the later check no longer finds QQ_c.
        wifi().setWifiApConfiguration(other);
        // Three failures arrive in creation order, with codes 6, 9 and 7; the later QQ_c check can
        // take a while, hence the nine-second wait.
        assertEquals(Arrays.asList("false QQ_a 6", "false QQ_b 9", "false QQ_c 7"), results.await(3, 9000));
        // Turns the hotspot started for QQ_c back off.
        ap.closeWifiAp();
    }
}
