/* Stand-in for the host's base Activity of a plug-in's screens, with a title bar (back text, title, right button) (not part of the plug-in). */
package cooperation.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tencent.common.app.AppInterface;
import com.tencent.common.app.BaseApplicationImpl;

import mqq.app.QQPermissionCallback;

public class PluginIphoneTitleBarActivity extends Activity {

    public TextView leftView;
    public TextView centerView;
    public TextView rightView;
    public View titleDivider;
    /**
     * Whether the screen lies under a translucent status bar.
     */
    public boolean mNeedStatusTrans = true;
    public float mDensity;

    private boolean resumed;
    private QQPermissionCallback permissionCallback;
    private int permissionRequestCode;

    /**
     * The plug-in's runtime, which the application creates on first use.
     */
    public AppInterface getAppRuntime() {
        return ((BaseApplicationImpl) getApplication()).getRuntime();
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * The Activity that holds the screen: the screen itself, as there is no host proxy here.
     */
    public Activity getOutActivity() {
        return this;
    }

    public void setContentViewNoTitle(int layoutId) {
        setContentView(LayoutInflater.from(this).inflate(layoutId, null), false);
        init(getIntent());
    }

    public void setContentView(View view, boolean withTitle) {
        setContentView(view);
    }

    /**
     * Makes the title views; the back text comes from the intent's "leftViewText".
     */
    public void init(Intent intent) {
        makeTitleViews();
        String text = intent == null ? null : intent.getStringExtra("leftViewText");
        if (text != null) {
            leftView.setText(text);
        }
    }

    private void makeTitleViews() {
        if (leftView == null) {
            leftView = new TextView(this);
            centerView = new TextView(this);
            rightView = new TextView(this);
            titleDivider = new View(this);
        }
    }

    /**
     * The back text closes the screen unless onBackEvent takes the press.
     */
    public void initTitleBar() {
        makeTitleViews();
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onBackEvent()) {
                    finish();
                }
            }
        });
    }

    /**
     * True when the screen handled the back press itself.
     */
    public boolean onBackEvent() {
        return false;
    }

    public boolean isResume() {
        return resumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public void IOnSaveInstanceState(Bundle outState) {
    }

    public void IOnRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void IOnWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        IOnWindowFocusChanged(hasFocus);
    }

    public boolean IIsWrapContent() {
        return false;
    }

    /**
     * Asks for the permissions; the callback hears grant when all are given, else deny.
     */
    public void requestPermissions(QQPermissionCallback callback, int requestCode, String... permissions) {
        permissionCallback = callback;
        permissionRequestCode = requestCode;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionCallback == null || requestCode != permissionRequestCode) {
            return;
        }
        QQPermissionCallback callback = permissionCallback;
        permissionCallback = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.deny(requestCode, permissions, grantResults);
                return;
            }
        }
        callback.grant(requestCode, permissions, grantResults);
    }
}
