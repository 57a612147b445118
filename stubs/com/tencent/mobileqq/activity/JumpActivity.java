/* Stand-in for the host's JumpActivity, which the plug-in starts by intent; a plain, empty Activity (not part of the plug-in). */
package com.tencent.mobileqq.activity;

import android.app.Activity;

public class JumpActivity extends Activity {
}
