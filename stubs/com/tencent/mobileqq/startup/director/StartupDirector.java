/* Stand-in for the host's start-up sequencer (not part of the plug-in). */
package com.tencent.mobileqq.startup.director;

public class StartupDirector {
}
