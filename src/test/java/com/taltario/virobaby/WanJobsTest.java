/*
 * Plays the page's sign-in, account and WAN device calls against an XMPP server, reading the
 * results from the page calls the launcher records in EVENTS. signIn and loadAccount send page
 * operations, and calls drains the recorded js: lines into a list. Each test therefore checks only
 * what the page was told since the last drain. The last test also signs in a simulated baby unit
 * on the same account, which the parent must find, connect to, control and then lose when the unit
 * signs out. After each test both sides sign out.
 */
package com.taltario.virobaby;

import static com.taltario.virobaby.host.Launcher.EVENTS;
import static com.taltario.virobaby.ParentAppTest.op;
import static com.taltario.virobaby.ParentLanTest.await;
import static com.taltario.virobaby.ParentLanTest.seen;
import static com.taltario.virobaby.host.Launcher.step;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltario.virobaby.host.BabyUnitWan;
import com.taltario.virobaby.host.Launcher;
import com.taltario.virobaby.host.LoopbackAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WAN jobs as the page plays them, against the XMPP server of stubs/xmpp/start.sh (account
 * mama@example.com, password lullaby, which the baby unit's WAN side shares).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.PageWebView.class, Launcher.PlayedSound.class,
        Launcher.PostedNotifications.class, LoopbackAddress.class })
public class WanJobsTest {

    // The one account that the parent and the baby unit share.
    private static final String ACCOUNT = "mama@example.com";
    // Set only by the WAN test; while it is null, signOut has no unit to sign out.
    private BabyUnitWan mBaby = null;

    @Before
    public void launch() throws Exception {
        Launcher.start();
    }

    /** Leaves no session on the account for the tests after. */
    @After
    public void signOut() throws Exception {
        if (mBaby != null) {
            mBaby.signOut();
        }
        op("signOut");
    }

    private static void signIn(String password, String staySignedIn) throws Exception {
        op("signIn", "signInType", "0", "email", ACCOUNT, "password", password, "staySignedIn", staySignedIn,
                "signInCB", "signInCB", "signOutCB", "signOutCB");
    }

    private static void loadAccount() throws Exception {
        op("loadSignInAccount", "signInType", "0", "loadSignInAccountCB", "loadSignInAccountCB");
    }

    /** The page calls reported since the last call, then forgotten. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<String>();
        // Iterates over a copy and then clears the shared list. The 4 characters cut off are the
        // js: prefix.
        for (String event : new ArrayList<String>(EVENTS)) {
            if (event.startsWith("js: ")) {
                calls.add(event.substring(4));
            }
        }
        EVENTS.clear();
        return calls;
    }

    @Test
    public void signInKeepsTheAccountAndSignOutClearsIt() throws Exception {
        signIn("lullaby", "true");
        loadAccount();
        // Gives the server a second, so any presence echo that the log check below looks for has
        // had time to arrive.
        step("wait 1");
        List<String> calls = calls();
        // 0 reports success. The list is used as the failure message, so a miss shows everything
        // the page got.
        assertTrue(calls.toString(), calls.contains("signInCB(0)"));
        // Staying signed in keeps the account, so loading it returns 0 with the stored fields.
        assertTrue(calls.toString(), calls.contains(
                "loadSignInAccountCB(0,{\"signInType\":\"0\",\"email\":\"" + ACCOUNT + "\",\"password\":\"lullaby\"})"));
        // The server echoes the parent's own presence to it; answering that would never end.
        assertFalse(ShadowLog.getLogsForTag("XmppClient").stream()
                .anyMatch(item -> item.msg.startsWith("Send Presence : " + ACCOUNT + "/vb1.mama")));
        // After sign-out, loading must give -1 and an empty object.
        op("signOut");
        loadAccount();
        calls = calls();
        assertTrue(calls.toString(), calls.contains("signOutCB(0)"));
        assertTrue(calls.toString(), calls.contains("loadSignInAccountCB(-1,{})"));
    }

    @Test
    public void wrongPasswordIsToldAndNotStayingSignedInForgetsTheAccount() throws Exception {
        signIn("wrong", "true");
        signIn("lullaby", "false");
        loadAccount();
        List<String> calls = calls();
        // The wrong password must be reported as -3, before the later sign-in's 0. indexOf gives
        // -1 when a call is absent, which the first clause rejects.
        assertTrue(calls.toString(), calls.indexOf("signInCB(-3)") >= 0
                && calls.indexOf("signInCB(-3)") < calls.indexOf("signInCB(0)"));
        // Signing in without staying signed in leaves nothing to load.
        assertTrue(calls.toString(), calls.contains("loadSignInAccountCB(-1,{})"));
    }

    @Test
    public void findConnectUseAndLoseTheBabyUnitOverTheWan() throws Exception {
        // A baby unit signed in to the same account on its own connection.
        mBaby = new BabyUnitWan(ACCOUNT, "lullaby", "talk.google.com", 5222);
        signIn("lullaby", "false");
        op("startParentService", "startedParentServiceCB", "startedParentServiceCB",
                "handleRemoteControlCB", "handleRemoteControlCB", "setVoiceVolumeCB", "setVoiceVolumeCB");
        step("wait 1");
        op("searchBabyDevice", "addBabyDeviceListCB", "addBabyDeviceListCB", "removeBabyDeviceCB", "removeBabyDeviceCB");
        // All page calls so far, joined by newlines so that one pattern can search them.
        String found = String.join("\n", calls());
        // Matches one device of type 3 whose name is the account, an escaped slash and vb1.baby,
        // as the page text carries it. The four backslashes in Java source form a regex for one
        // literal backslash.
        Matcher device = Pattern.compile("addBabyDeviceListCB\\(\\[\\{id: (-?\\d+), type:3, name: \"" + ACCOUNT
                + "\\\\/vb1\\.baby\"\\}\\]\\)").matcher(found);
        assertTrue(found, device.find());
        String id = device.group(1);

        op("connectDevice", "deviceId", id, "connectionStateChangedCB", "connectionStateChangedCB");
        // 2 for this id means connected.
        await("js: connectionStateChangedCB\\(2,\"" + id + "\"\\)", 15);
        step("wait 2");
        op("sendRemoteControl", "args", "light on", "sendRemoteControlCB", "sendRemoteControlCB");
        op("takeSnapshot", "takeSnapshotCB", "takeSnapshotCB", "filename", "wan");
        op("enableVideoStreaming", "isEnable", "0");
        await("js: takeSnapshotCB\\(\\)", 15);
        // [1-9]\d* needs a nonzero byte count, so an empty picture fails.
        assertTrue(seen("photo: written .*_wan.png [1-9]\\d* bytes"));
        await("js: setVoiceVolumeCB\\(.*", 15);
        // The unit answers each command it gets with "ack:" and the command.
        await("js: handleRemoteControlCB\\(\"ack:light on\"\\)", 15);

        // The unit leaving must make the page remove the same device id.
        mBaby.signOut();
        await("js: removeBabyDeviceCB\\(\"" + id + "\"\\)", 15);
    }
}
