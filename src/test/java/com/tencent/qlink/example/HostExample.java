package com.tencent.qlink.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.mobileqq.pluginsdk.PluginInterface;
import com.tencent.qlink.activity.QlinkDefaultActivity;
import com.tencent.qlink.activity.QlinkProxyActivity;
import com.tencent.qlink.service.QlinkService;

import cooperation.qlink.IQlinkService;
import cooperation.qlink.SendMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host's part and no more, on Robolectric (the Android host). It has the host's
 * Application create the plug-in's runtime (QlinkAppInterface(app, uin), then onCreate), binds
 * QlinkService and sends it a heartbeat command, opens QlinkProxyActivity with a string_bundle as the
 * host does and follows it to the home screen; it prints the home screen's texts and each event the
 * plug-in sent to the host. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void start() throws Exception {
        BaseApplicationImpl app = (BaseApplicationImpl) RuntimeEnvironment.getApplication();
        BaseApplicationImpl.account = "10001";
        app.getRuntime();

        IQlinkService service = IQlinkService.Stub.asInterface(
                Robolectric.buildService(QlinkService.class).create().get().onBind(new Intent()));
        service.sendMsg(new SendMsg("cmd.sendheart"));

        Bundle data = new Bundle();
        data.putInt("string_from", 1);
        QlinkProxyActivity entry = Robolectric.buildActivity(QlinkProxyActivity.class,
                new Intent(app, QlinkProxyActivity.class).putExtra("string_bundle", data)).create().get();
        Intent home = shadowOf(entry).getNextStartedActivity();
        QlinkDefaultActivity screen = Robolectric.buildActivity(QlinkDefaultActivity.class, home).setup().get();
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Home screen: " + texts);

        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> events = new ArrayList<>();
        synchronized (PluginInterface.transfers) {
            for (Object[] call : PluginInterface.transfers) {
                Bundle event = (Bundle) call[1];
                events.add(event.getInt("Event"));
                System.out.println("Event to the host: " + call[0] + " " + event.getInt("Event"));
            }
        }
        assertTrue(events.contains(22));
        assertTrue(!texts.isEmpty());
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
