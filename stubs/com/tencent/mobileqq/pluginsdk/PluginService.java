/* Stand-in for the host's base class of a plug-in's Service (not part of the plug-in). */
package com.tencent.mobileqq.pluginsdk;

import android.app.Service;

public abstract class PluginService extends Service {
}
