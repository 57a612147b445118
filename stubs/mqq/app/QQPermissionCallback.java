/* Stand-in for the host's callback for a run-time permission request (not part of the plug-in). */
package mqq.app;

public interface QQPermissionCallback {

    void grant(int requestCode, String[] permissions, int[] grantResults);

    void deny(int requestCode, String[] permissions, int[] grantResults);
}
