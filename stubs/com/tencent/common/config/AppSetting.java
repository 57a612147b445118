/* Stand-in for the host's build settings (not part of the plug-in). */
package com.tencent.common.config;

public class AppSetting {

    public static final int APP_ID = 1;
}
