package com.ralnevio.pro;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the phone app under Robolectric, its host here (see README):
 *   mvn -q test -Dtest=PhoneAppStart -Dcalls='ProCapture.getOrientation {}; ProCapture.listCameras {}'
 * Each call is "Plugin.method" with optional JSON options, handed to the bridge as the page does;
 * the bridge's reply is printed. A call that replies only later (startBulbCapture replies when the
 * capture ends) is waited for 5 s, then its reply is printed when it comes, after the last call. With -Dhilight=true the LED ring daemon, a process of its own on
 * the device, runs beside the app on a thread of this JVM, over the lights service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppStart {
    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("hilight")) PhoneHost.startHiLightDaemon();
        PhoneHost host = PhoneHost.start();
        System.out.println("MainActivity started, page " + host.activity.getBridge().getWebView().getUrl());
        java.util.Map<String, String> pending = new java.util.LinkedHashMap<>();
        for (String call : System.getProperty("calls", "").split(";\\s*(?=\\w+\\.\\w+)")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            int space = call.indexOf(' ');
            String target = space < 0 ? call : call.substring(0, space);
            JSONObject options = new JSONObject(space < 0 ? "{}" : call.substring(space + 1));
            int dot = target.indexOf('.');
            String id = host.post(target.substring(0, dot), target.substring(dot + 1), options);
            JSONObject reply = host.await(id, 5_000L);
            if (reply != null) System.out.println(target + " -> " + reply);
            else pending.put(id, target);
        }
        for (java.util.Map.Entry<String, String> p : pending.entrySet()) {
            System.out.println(p.getValue() + " -> " + host.await(p.getKey(), 20_000L));
        }
    }
}
