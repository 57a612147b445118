/*
 * Receive-side processor that returns the peer address from setSsid as its AP SSID and
 * reports recv type 29.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;

import java.security.SecureRandom;

public class QlinkRecvFromIosProcessor extends QlinkRecvProcessor{
    private String peerAddress;
    
    public QlinkRecvFromIosProcessor(QlinkLogicEngine engine){
        super(engine);
    }


    @Override
    public void start(){
        // A fresh random key is set on every start, before delegating to the base start.
        randomKey = Math.abs(new SecureRandom().nextInt());
        super.start();
    }

    @Override
    protected String getApSsid() {
        return peerAddress;
    }

    @Override
    public void setSsid(String peerAddr){
        peerAddress = peerAddr;
    }

    @Override
    public int getSessionType(){
        return APP_TYPE_IOS;
    }
}
