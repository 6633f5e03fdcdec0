package com.ralnevio.pro;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the phone app under Robolectric, its host here (see README):
 *   mvn -q test -Dtest=PhoneAppStart -Dcalls='ProCapture.getOrientation {}; ProCapture.listCameras {}'
 * Each call is "Plugin.method" with optional JSON options, handed to the bridge as the page does;
 * the bridge's reply is printed. With -Dhilight=true the LED ring daemon, a process of its own on
 * the device, runs beside the app on a thread of this JVM, over the lights service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppStart {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("hilight")) PhoneHost.startHiLightDaemon();
        PhoneHost host = PhoneHost.start();
        System.out.println("MainActivity started, page " + host.activity.getBridge().getWebView().getUrl());
        for (String call : System.getProperty("calls", "").split(";\\s*(?=\\w+\\.\\w+)")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            int space = call.indexOf(' ');
            String target = space < 0 ? call : call.substring(0, space);
            JSONObject options = new JSONObject(space < 0 ? "{}" : call.substring(space + 1));
            int dot = target.indexOf('.');
            JSONObject reply = host.call(target.substring(0, dot), target.substring(dot + 1), options);
            System.out.println(target + " -> " + reply);
        }
    }
}
