/* Stand-in for the host's Application class of its base library; getContext() returns the running application (not part of the plug-in). */
package com.tencent.qphone.base.util;

import mqq.app.MobileQQ;

public class BaseApplication extends MobileQQ {
}
