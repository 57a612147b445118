/*
 * Bound service that takes SendMsg commands from the QQ side and routes each one by its command
 * string to the matching ServiceHandler method.
 */
package com.tencent.qlink.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.tencent.mobileqq.pluginsdk.PluginService;

import cooperation.qlink.IQlinkService;
import cooperation.qlink.SendMsg;

public class QlinkService extends PluginService {

    private static final String TAG = QlinkService.class.getSimpleName();

    private ServiceCmdDispatcher dispatcher = new ServiceCmdDispatcher();

    private ServiceHandler handler;

    @Override
    public final void onCreate() {
        super.onCreate();
        this.handler = new ServiceHandler();
        // Until this registration runs, the dispatcher table is empty and every incoming command
        // is ignored.
        this.dispatcher.registerHandlers(this.handler, ServiceHandler.class);
    }

    IQlinkService.Stub binder = new IQlinkService.Stub() {
        @Override
        public void sendMsg(SendMsg msg) throws RemoteException {
            String cmd = msg.getCmd();
            dispatcher.dispatch(cmd, msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
