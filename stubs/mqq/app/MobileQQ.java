/* Stand-in for the host's Android Application base class (not part of the plug-in). */
package mqq.app;

import android.app.Application;
import android.content.Context;

public class MobileQQ extends Application {

    protected static MobileQQ sMobileQQ;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sMobileQQ = this;
    }

    /**
     * The running application.
     */
    public static Context getContext() {
        return sMobileQQ;
    }

    /**
     * Host-wide text properties, kept in this process's shared preferences; null when absent.
     */
    public String getProperty(String key) {
        return getSharedPreferences("mobileqq_properties", MODE_PRIVATE).getString(key, null);
    }

    public String getCurrentProcessName() {
        return getProcessName();
    }
}
