/* Stand-in for the host's dialog screen that the plug-in starts by intent; a plain, empty Activity (not part of the plug-in). */
package cooperation.qlink;

import android.app.Activity;

public class QlinkStandardDialogActivity extends Activity {
}
