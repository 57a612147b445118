/* Stand-in for the host's base class of a plug-in's runtime: the account and the application it runs in (not part of the plug-in). */
package com.tencent.common.app;

import android.os.Bundle;

import mqq.app.MobileQQ;

public class AppInterface {

    protected BaseApplicationImpl app;
    private String account;
    public boolean isBackground_Pause;
    public boolean isBackground_Stop;

    public AppInterface(BaseApplicationImpl application, String uin) {
        this.app = application;
        this.account = uin;
    }

    public MobileQQ getApplication() {
        return app;
    }

    public String getAccount() {
        return account;
    }

    /**
     * The account as a number; 0 when it is not one.
     */
    public long getLongAccountUin() {
        try {
            return Long.parseLong(account);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onRunningBackground() {
    }

    public void onRunningForeground() {
    }

    public void onDestroy() {
    }
}
