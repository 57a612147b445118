/*
 * Receive-side processor that returns the peer address from setPeerAddress as its AP SSID and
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
    public void start3(){
        // A fresh random key is set on every start, before delegating to the base start3.
        localPairKey = Math.abs(new SecureRandom().nextInt());
        super.start3();
    }

    @Override
    protected String getApSsid() {
        return peerAddress;
    }

    @Override
    public void setPeerAddress(String peerAddr){
        peerAddress = peerAddr;
    }

    @Override
    public int getRecvType(){
        return 29;
    }
}
