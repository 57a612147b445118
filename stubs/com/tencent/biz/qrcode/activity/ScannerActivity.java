/* Stand-in for the host's QR scanner screen, which the plug-in starts by intent; a plain, empty Activity (not part of the plug-in). */
package com.tencent.biz.qrcode.activity;

import android.app.Activity;

public class ScannerActivity extends Activity {
}
