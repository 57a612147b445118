/* Stand-in for the host's shake-to-screenshot helper; the stand-in takes no screenshot (not part of the plug-in). */
package com.tencent.mobileqq.app;

public class ScreenShot {

    public void disactivate() {
    }
}
