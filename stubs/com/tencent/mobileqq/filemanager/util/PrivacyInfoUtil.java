/* Stand-in for the host's helper that hides a uin behind a per-account code (not part of the plug-in). */
package com.tencent.mobileqq.filemanager.util;

import com.tencent.qphone.base.util.MD5;

public class PrivacyInfoUtil {

    private String account;

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * The first 16 hex digits of the MD5 of the account and the uin: the same pair always gives the same code.
     */
    public String encryptUin(long uin) {
        return MD5.toMD5(account + ":" + uin).substring(0, 16);
    }
}
