package com.taltario.virobaby;

import static com.taltario.virobaby.host.Launcher.EVENTS;
import static com.taltario.virobaby.host.Launcher.step;
import static org.junit.Assert.assertTrue;

import com.taltario.virobaby.host.BabyUnitWan;
import com.taltario.virobaby.host.Launcher;
import com.taltario.virobaby.host.LoopbackAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The WAN jobs as the page plays them (stubs/xmpp/start.sh must be running: account
 * mama@example.com, password lullaby).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.PageWebView.class, Launcher.PlayedSound.class,
        Launcher.PostedNotifications.class, LoopbackAddress.class })
public class WanJobsTest {

    @Before
    public void launch() throws Exception {
        Launcher.start();
    }

    private static void op(String name, String... fields) throws Exception {
        StringBuilder json = new StringBuilder("{\"operation\":{\"value\":\"" + name + "\"}");
        for (int i = 0; i < fields.length; i += 2) {
            json.append(",\"").append(fields[i]).append("\":{\"value\":\"").append(fields[i + 1]).append("\"}");
        }
        step(json.append("}").toString());
    }

    private static void signIn(String password, String stay) throws Exception {
        op("signIn", "signInType", "0", "email", "mama@example.com", "password", password, "staySignedIn", stay,
                "signInCB", "signInCB", "signOutCB", "signOutCB");
    }

    private static List<String> news() {
        List<String> news = new ArrayList<String>(EVENTS);
        EVENTS.clear();
        return news;
    }

    @Test
    public void all() throws Exception {
        signIn("lullaby", "true");
        op("loadSignInAccount", "signInType", "0", "loadSignInAccountCB", "loadSignInAccountCB");
        BabyUnitWan baby = new BabyUnitWan("mama@example.com", "lullaby", "talk.google.com", 5222);
        step("wait 1");
        op("startParentService", "startedParentServiceCB", "startedParentServiceCB", "handleRemoteControlCB", "handleRemoteControlCB", "setVoiceVolumeCB", "setVoiceVolumeCB");
        op("searchBabyDevice", "addBabyDeviceListCB", "addBabyDeviceListCB", "removeBabyDeviceCB", "removeBabyDeviceCB");
        step("wait 1");
        List<String> news = news();
        System.out.println("NEWS " + news);
        String id = null;
        for (String e : news) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("id: (-?\\d+)").matcher(e);
            if (e.contains("addBabyDeviceListCB") && m.find()) id = m.group(1);
        }
        op("connectDevice", "deviceId", id, "connectionStateChangedCB", "connectionStateChangedCB");
        step("wait 3");
        op("sendRemoteControl", "args", "light on", "sendRemoteControlCB", "sendRemoteControlCB");
        step("wait 2");
        System.out.println("NEWS " + news());
        baby.signOut();
        step("wait 1");
        op("signOut");
        op("loadSignInAccount", "signInType", "0", "loadSignInAccountCB", "loadSignInAccountCB");
        signIn("wrong", "false");
        System.out.println("NEWS " + news());
    }
}
