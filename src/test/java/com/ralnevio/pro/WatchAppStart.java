package com.ralnevio.pro;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Starts the watch app under Robolectric beside the phone app it remotes (see README):
 *   mvn -q test -Dtest=WatchAppStart -Dcalls='WearRemote.publishState {"iso":400,"shutterLabel":"1/60"}'
 * The two talk through the in-process Wearable stand-in. The phone's calls are handed to its bridge
 * as in PhoneAppStart; after each, what the watch holds and the phone's wearCommand events are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAppStart {
    @Test
    public void start() throws Exception {
        PhoneHost phone = PhoneHost.start();
        String commands = phone.addListener("WearRemote", "wearCommand");
        com.ralnevio.pro.wear.MainActivity watch =
            Robolectric.buildActivity(com.ralnevio.pro.wear.MainActivity.class).setup().get();
        phone.pump();
        System.out.println("watch: " + watchState(watch));
        for (String call : System.getProperty("calls", "").split(";\\s*(?=\\w+\\.\\w+)")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            int space = call.indexOf(' ');
            String target = space < 0 ? call : call.substring(0, space);
            int dot = target.indexOf('.');
            JSONObject reply = phone.call(target.substring(0, dot), target.substring(dot + 1),
                new JSONObject(space < 0 ? "{}" : call.substring(space + 1)));
            phone.pump();
            System.out.println(target + " -> " + reply);
            System.out.println("watch: " + watchState(watch));
        }
        System.out.println("wearCommand events on the phone: " + phone.events(commands));
    }

    /** The watch's RemoteState fields, read as its views read them. */
    static String watchState(com.ralnevio.pro.wear.MainActivity watch) throws Exception {
        Field f = watch.getClass().getDeclaredField("remoteState");
        f.setAccessible(true);
        Object state = f.get(watch);
        StringBuilder out = new StringBuilder("{");
        for (Field field : state.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            out.append(out.length() > 1 ? ", " : "").append(field.getName()).append('=').append(field.get(state));
        }
        return out.append('}').toString();
    }
}
