/* Stand-in for the host's per-device settings (not part of the plug-in). */
package com.tencent.mobileqq.utils.kapalaiadapter;

public class MobileIssueSettings {

    public static boolean scaleShortcutIconDirectly = true;
}
