/* Stand-in for the host's interface that a plug-in calls into the host through; every call is kept in a list that tests can read (not part of the plug-in). */
package com.tencent.mobileqq.pluginsdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginInterface {

    /**
     * Each transfer call as {cmd, data}, oldest first.
     */
    public static final List<Object[]> transfers = Collections.synchronizedList(new ArrayList<Object[]>());

    /**
     * The host's answer; the stand-in keeps the call and answers null.
     */
    public Bundle transfer(String cmd, Bundle data) {
        transfers.add(new Object[]{cmd, data});
        return null;
    }
}
