/*
 * Holds one peer's uin, address, nick, app type and remark, and decides whether a discovered peer
 * has gone quiet. update and setAddress leave lastSeenTime untouched, so any timeout counts from
 * construction.
 */
package com.tencent.qlink.core;

import com.tencent.qlink.engine.QlinkLogicEngine;

public class QlinkContact
{
    private long uin;
    private String name;
    private int ip;
    private short port;
    private String nick;
    private short appType;
    private long lastSeenTime;
    private String remark;

    public QlinkContact(long uin, String name)
    {
        this.uin = uin;
        this.name = name;
        this.ip = 0;
        this.port = 0;
        this.appType = 0;
        this.lastSeenTime = 0;
    }

    public QlinkContact(long uin, int ip, short port, String nick, short appType, long lastSeenTime)
    {
        this.uin = uin;
        this.ip = ip;
        this.port = port;
        this.nick = nick;
        this.appType = appType;
        this.lastSeenTime = lastSeenTime;
    }

    public void update(int ip, short port, String nick, short appType)
    {
        this.ip = ip;
        this.port = port;
        this.appType = appType;
        this.nick = nick;
    }

    public long getUin()
    {
        return uin;
    }

    public String getName()
    {
        return name;
    }

    public String getNick()
    {
        return nick;
    }

    public int getIp()
    {
        return ip;
    }

    public short getPort()
    {
        return port;
    }

    public short getAppType()
    {
        return appType;
    }

    public String getRemark(long selfUin)
    {
        return remark;
    }

    public void setRemark(long selfUin, String remark)
    {
        this.remark = remark;
    }

    public void setAddress(int ip, short port)
    {
        this.ip = ip;
        this.port = port;
    }

    public boolean isTimedOut(long currentTime)
    {
        if (0 == lastSeenTime)
        {
            return false;
        }
        else if (currentTime - lastSeenTime > 2 * QlinkLogicEngine.CONNECT_TIMEOUT_MS)
        {
            return true;
        }

        return false;
    }
}
