/*
 * Plays the page's LAN flow against a BabyUnit created in this test JVM under the name nursery:
 * searching, connecting, live media, walkie-talkie, remote control and losing the unit. Page
 * messages are built with ParentAppTest.json and sent with step. await reads results from EVENTS,
 * advancing app time in half-second steps until a line matches and then removing that line. sUnit
 * is one unit shared by the tests of the class: the search test creates it after checking that
 * nothing is found, the other tests create it only if it is still null, and close shuts it after
 * all tests.
 */
package com.taltario.virobaby;

import static com.taltario.virobaby.host.Launcher.EVENTS;
import static com.taltario.virobaby.ParentAppTest.json;
import static com.taltario.virobaby.host.Launcher.step;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.taltario.virobaby.host.BabyUnit;
import com.taltario.virobaby.host.Launcher;
import com.taltario.virobaby.host.LoopbackAddress;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finding, connecting to and using a baby unit over the LAN, played as the page plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.PageWebView.class, Launcher.PlayedSound.class,
        Launcher.PostedNotifications.class, LoopbackAddress.class })
public class ParentLanTest {

    private static BabyUnit sUnit;

    static final String START = json("startParentService", "startedParentServiceCB", "started",
            "handleRemoteControlCB", "remote", "setVoiceVolumeCB", "volume");
    static final String SEARCH = json("searchBabyDevice", "addBabyDeviceListCB", "found", "removeBabyDeviceCB", "lost");

    static String connect(String id) {
        return json("connectDevice", "deviceId", id, "connectionStateChangedCB", "state");
    }

    static String op(String name, String field, String value, String callback) {
        return json(name, field, value, callback, callback);
    }

    /** Lets the app run until a reported line matches, whichever thread reported it first; fails after the given seconds. */
    static Matcher await(String regex, int seconds) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        // Takes seconds * 2 + 1 looks, each followed by a half-second wait, so 20 seconds means 41
        // looks. A line reported during a wait is found on the next pass.
        for (int i = 0; i <= seconds * 2; i++) {
            // Iterates a copy because other threads may add to EVENTS meanwhile; only the first
            // matching line is removed, and the rest stay for later awaits.
            for (String event : new ArrayList<String>(EVENTS)) {
                Matcher m = pattern.matcher(event);
                if (m.matches()) {
                    EVENTS.remove(event);
                    return m;
                }
            }
            step("wait 0.5");
        }
        throw new AssertionError("no " + regex + " in " + EVENTS);
    }

    static boolean seen(String regex) {
        // Looks without removing anything, unlike await.
        List<String> events = new ArrayList<String>(EVENTS);
        return events.stream().anyMatch(e -> e.matches(regex));
    }

    /** Starts the service, finds the unit and connects; returns its id. */
    static String connected(String name, int type) throws Exception {
        step(START);
        step(SEARCH);
        // The found list must hold exactly this one unit; group 1 is its numeric id.
        String id = await("js: found\\(\\[\\{id: (\\d+), type:" + type + ", name: \"" + name + "\"\\}\\]\\)", 20).group(1);
        step(connect(id));
        // State 2 for this id is what connected waits for before returning.
        await("js: state\\(2,\"" + id + "\"\\)", 15);
        return id;
    }

    @Before
    public void launch() throws Exception {
        Launcher.start();
    }

    @AfterClass
    public static void close() {
        if (sUnit != null) {
            sUnit.close();
        }
    }

    @Test
    public void searchFindsNothingThenTheUnitAndAnUnknownIdConnectsNowhere() throws Exception {
        step(START);
        step(SEARCH);
        // Before the unit exists, the search reports an empty list.
        await("js: found\\(\\[\\]\\)", 12);
        sUnit = new BabyUnit("nursery");
        step(SEARCH);
        // The unit is listed with type 2 and with ".local." after its name.
        await("js: found\\(\\[\\{id: \\d+, type:2, name: \"nursery.local.\"\\}\\]\\)", 20);
        step(connect("4242"));
        // An id that no unit has yields state -1 for that id.
        await("js: state\\(-1,\"4242\"\\)", 12);
    }

    @Test
    public void liveVideoSoundWalkieTalkieAndRemoteControl() throws Exception {
        if (sUnit == null) {
            sUnit = new BabyUnit("nursery");
        }
        String id = connected("nursery.local.", 2);
        step("wait 2");
        step(json("takeSnapshot", "takeSnapshotCB", "snap", "filename", "cot"));
        await("js: snap\\(\\)", 5);
        // The snapshot callback carries no arguments, and by then a photo file ending in _cot.png
        // must have been reported as written.
        assertTrue(seen("photo: written .*_cot.png \\d+ bytes"));
        step(op("enableVideoStreaming", "isEnable", "0", "none"));
        await("js: volume\\(\\d+\\)", 5);
        step(op("enableWalkieTalkie", "isEnable", "true", "enableWalkieTalkieCB"));
        await("js: enableWalkieTalkieCB\\(\\)", 2);
        // The first reported level is consumed and only the second is checked, against -40 dB.
        Matcher heard = await("baby: heard level (-?\\d+) dB", 5);
        heard = await("baby: heard level (-?\\d+) dB", 5);
        assertTrue(heard.group(0), Integer.parseInt(heard.group(1)) > -40);
        // The command passes through percent-encoded as given: the unit reports it unchanged, and
        // the page gets it back through remote with an ack: prefix.
        step(op("sendRemoteControl", "args", "light%20on", "sendRemoteControlCB"));
        await("js: sendRemoteControlCB\\(\"0\"\\)", 2);
        await("baby: command light%20on", 5);
        await("js: remote\\(\"ack:light%20on\"\\)", 5);
        step("pause");
        // Paused while connected, the app posts a running notification.
        assertTrue(seen("notification: posted 0 \"ViroBaby is running\""));
        step("resume");
        // With the network off, the page sees state -1 for the unit, and the unit sees the parent
        // leave.
        step("network off");
        await("js: state\\(-1,\"" + id + "\"\\)", 5);
        await("baby: parent gone", 10);
        assertNotNull(id);
    }

    @Test
    public void aUnitThatStopsAnsweringIsReportedLost() throws Exception {
        if (sUnit == null) {
            sUnit = new BabyUnit("nursery");
        }
        String id = connected("nursery.local.", 2);
        sUnit.stopAnswering();
        // A unit that goes silent is reported with state -3; since await removed that line, any -3
        // still present after two more seconds would be a second report.
        await("js: state\\(-3,\"" + id + "\"\\)", 25);
        step("wait 2");
        assertFalse(seen("js: state\\(-3,.*"));
    }
}
