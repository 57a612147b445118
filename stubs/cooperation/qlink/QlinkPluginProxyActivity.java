/* Stand-in for the host's Activity that holds the plug-in's screens; here a plain Activity that asks for permissions for another Activity (not part of the plug-in). */
package cooperation.qlink;

import android.app.Activity;

public class QlinkPluginProxyActivity extends Activity {

    private Activity requester;

    /**
     * Asks for the permissions; the answer goes to the requester's onRequestPermissionsResult.
     */
    public void requestPermissions(Activity requester, int requestCode, String[] permissions) {
        this.requester = requester;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requester != null) {
            requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
            requester = null;
        }
    }
}
