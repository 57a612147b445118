/* Stand-in for a step of the host's start-up; the stand-in's steps have nothing to do (not part of the plug-in). */
package com.tencent.mobileqq.startup.step;

import com.tencent.mobileqq.startup.director.StartupDirector;

public class Step {

    public boolean step() {
        return true;
    }

    public static class AmStepFactory {

        public static Step createStep(int id, StartupDirector director, int[] subSteps) {
            return new Step();
        }
    }
}
