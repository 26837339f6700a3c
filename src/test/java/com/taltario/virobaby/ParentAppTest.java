/*
 * Drives the parent app through Launcher as its web page and its user would, with no baby unit.
 * Launcher.start runs before each test. step hands the app either a plain command such as
 * "launch", "pause" or "wait 5.2", or a page message built by json. Whatever the app does is
 * reported as text lines in the shared EVENTS list. Tests read those lines through news, which
 * returns and clears what has built up, and look for page callbacks ("js: ..."), served files,
 * dialogs, sounds, notifications and started activities.
 */
package com.taltario.virobaby;

import static com.taltario.virobaby.host.Launcher.EVENTS;
import static com.taltario.virobaby.host.Launcher.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import com.taltario.qtalk.media.video.VideoRenderPlus;
import com.taltario.virobaby.host.Launcher;
import com.taltario.virobaby.host.LoopbackAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs that need no baby unit, played as the page and the user play them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Launcher.PageWebView.class, Launcher.PlayedSound.class,
        Launcher.PostedNotifications.class, LoopbackAddress.class })
public class ParentAppTest {

    @Before
    public void launch() throws Exception {
        Launcher.start();
    }

    /** What a page button sends: {"operation":{"value":NAME}, field:{"value":...}, ...}. */
    static String json(String name, String... fields) {
        // For example, json("playSound", "soundname", "wheel") gives
        // {"operation":{"value":"playSound"},"soundname":{"value":"wheel"}}.
        StringBuilder json = new StringBuilder("{\"operation\":{\"value\":\"" + name + "\"}");
        // Fields come in name, value pairs; each value is written in as given, inside quotes.
        for (int i = 0; i < fields.length; i += 2) {
            json.append(",\"").append(fields[i]).append("\":{\"value\":\"").append(fields[i + 1]).append("\"}");
        }
        return json.append("}").toString();
    }

    static void op(String name, String... fields) throws Exception {
        step(json(name, fields));
    }

    /** The events reported since the last call, then forgotten. */
    private static List<String> news() {
        // Copies before clearing, so the caller keeps what was seen and a later call sees only
        // newer lines.
        List<String> news = new ArrayList<String>(EVENTS);
        EVENTS.clear();
        return news;
    }

    private static boolean reported(String text) {
        // Consumes every pending line, not only the one looked for, so a check that follows needs
        // fresh reports.
        return news().contains(text);
    }

    @Test
    public void launchServesThePageAndLaysTheVideoOverIt() throws Exception {
        List<String> news = news();
        // The page must be fetched with status 200, type text/html and a non-zero size.
        assertTrue(news.toString(), news.stream().anyMatch(e -> e.matches(
                "fetch: /virocare/main/parent.html -> 200 text/html [1-9][0-9]* bytes")));
        ViewGroup main = (ViewGroup) Launcher.activity().findViewById(R.id.main_layout);
        ViewGroup video = (ViewGroup) Launcher.activity().findViewById(R.id.remoteview_layout);
        assertTrue(video.getChildAt(0) instanceof VideoRenderPlus);
        // The video layout is the last child of main_layout, so it is drawn above the web page.
        assertEquals(main.getChildCount() - 1, main.indexOfChild(video));
        step("fetch /virocare/main/none.html");
        // An unknown page still comes back 200 with zero bytes, reported as the second line after
        // the step.
        assertTrue(news().get(1).startsWith("fetch: /virocare/main/none.html -> 200 text/html 0 bytes"));
    }

    @Test
    public void sixthLaunchAsksForARatingUntilAnswered() throws Exception {
        // Together with Launcher.start, these four launches must not show the dialog; the fifth
        // launch step below must show it.
        for (int i = 0; i < 4; i++) {
            step("launch");
        }
        assertFalse(news().stream().anyMatch(e -> e.startsWith("dialog:")));
        step("launch");
        assertTrue(news().stream().anyMatch(e -> e.startsWith("dialog: Rate ViroBaby")));
        step("dialog later");
        step("launch");
        assertFalse(news().stream().anyMatch(e -> e.startsWith("dialog:")));
        // Sets the stored launch count to 5 so the next launch prompts again; answering "now" must
        // open the app's store page.
        Launcher.activity().getSharedPreferences("signInAccountInfo", Context.MODE_PRIVATE).edit()
                .putInt("rating_dialog_count", 5).commit();
        step("launch");
        step("dialog now");
        assertTrue(reported("activity: android.intent.action.VIEW market://details?id=com.taltario.virobaby"));
        Launcher.activity().getSharedPreferences("signInAccountInfo", Context.MODE_PRIVATE).edit()
                .putInt("rating_dialog_count", 5).commit();
        step("launch");
        assertFalse(news().stream().anyMatch(e -> e.startsWith("dialog:")));
    }

    @Test
    public void tutorialFlagIsReadStoredOrEchoed() throws Exception {
        // Type 0 reads the stored flag and reports true before anything is stored.
        op("controlOOBE", "controlOOBEType", "0", "isOOBEActive", "false", "controlOOBECB", "cb");
        assertTrue(reported("js: cb(0,true)"));
        op("controlOOBE", "controlOOBEType", "1", "isOOBEActive", "false", "controlOOBECB", "cb");
        // Type 1 stores false. Type 2 answers with the value it is given, true, while the read
        // below still shows false.
        op("controlOOBE", "controlOOBEType", "2", "isOOBEActive", "true", "controlOOBECB", "cb");
        assertTrue(reported("js: cb(0,true)"));
        op("controlOOBE", "controlOOBEType", "0", "isOOBEActive", "true", "controlOOBECB", "cb");
        assertTrue(reported("js: cb(0,false)"));
    }

    @Test
    public void parentServiceNeedsANetworkOrBluetooth() throws Exception {
        String[] start = { "startedParentServiceCB", "started", "handleRemoteControlCB", "remote",
                "setVoiceVolumeCB", "volume" };
        op("startParentService", start);
        // With a network the start reports '0'; with the network off, the same start reports '-4'.
        assertTrue(reported("js: started('0')"));
        step("network off");
        op("startParentService", start);
        assertTrue(reported("js: started('-4')"));
        op("stopParentService");
        // Stopping the service must not finish the activity.
        assertFalse(Launcher.activity().isFinishing());
    }

    @Test
    public void soundsMusicAndHeadset() throws Exception {
        for (String sound : new String[] { "wheel", "camera_shutter", "music_btn", "notification" }) {
            op("playSound", "soundname", sound);
            assertTrue(reported("sound: started " + sound));
        }
        op("playMusic", "btn_num", "2", "musicStateChangedCB", "music");
        // The middle argument goes from 1 to 0 between play and stop of button 2, which is the
        // last argument.
        assertTrue(reported("js: music(0,1,2)"));
        op("stopMusic", "btn_num", "2");
        assertTrue(reported("js: music(0,0,2)"));
        // Plugging in a headset turns the speaker off, and unplugging turns it back on.
        step("headset 1");
        assertTrue(reported("speaker: off"));
        step("headset 0");
        assertTrue(reported("speaker: on"));
    }

    @Test
    public void babyStateNotifiesInTheBackgroundAtMostOncePerFiveSeconds() throws Exception {
        op("babyStateChange", "baby_state", "1");
        // In the foreground a state change posts no notification.
        assertFalse(news().stream().anyMatch(e -> e.startsWith("notification: posted")));
        step("pause");
        op("babyStateChange", "baby_state", "1");
        // Once paused, the change posts a notification and plays the notification sound.
        List<String> news = news();
        assertTrue(news.toString(), news.contains("notification: posted 0 \"Baby is unsettled\""));
        assertTrue(news.contains("sound: started notification"));
        // A second change right away falls within five seconds of the last notification and posts
        // nothing; after 5.2 s one is posted again.
        op("babyStateChange", "baby_state", "1");
        assertFalse(news().stream().anyMatch(e -> e.startsWith("notification: posted")));
        step("wait 5.2");
        op("babyStateChange", "baby_state", "1");
        assertTrue(reported("notification: posted 0 \"Baby is unsettled\""));
    }

    @Test
    public void versionAccountNavigationBridgeAndUnknownOperations() throws Exception {
        op("setVersion", "setVersionCB", "version");
        assertTrue(reported("js: version(\"1.0.0\")"));
        op("loadSignInAccount", "signInType", "0", "loadSignInAccountCB", "account");
        // With no saved account, the callback gets -1 and an empty object.
        assertTrue(reported("js: account(-1,{})"));
        op("navigateTo", "href", "http://localhost/help");
        assertTrue(reported("activity: android.intent.action.VIEW http://localhost/help"));
        // "bridge" passes raw page JSON in, and the reply uses the callback name found in that
        // JSON.
        step("bridge {\"operation\":{\"value\":\"setVersion\"},\"setVersionCB\":{\"value\":\"bridged\"}}");
        assertTrue(reported("js: bridged(\"1.0.0\")"));
        op("noSuchOperation");
        // An unknown operation leaves exactly one reported line.
        assertEquals(1, news().size());
    }

    @Test
    public void photosAreListedServedSharedAndDeleted() throws Exception {
        step("launch");
        step("photo a.png");
        String photo = new File(Launcher.photoFolder(), "a.png").getAbsolutePath();
        op("browsePhoto", "browsePhotoCB", "photos");
        // The listing gives each photo as "request_photo" followed by its absolute path, and the
        // page uses that as its address.
        assertTrue(reported("js: photos([\"request_photo" + photo + "\"])"));
        byte[] png = Launcher.fetch("/virocare/main/request_photo" + photo);
        // Fetching that address serves the whole file, so the lengths match.
        assertEquals(new File(photo).length(), png.length);
        op("sharePhoto", "sharePhotoCB", "shared", "src", "request_photo" + photo, "comment", "hi");
        // The share result is reported only after a second of app time has passed.
        step("wait 1");
        assertTrue(news().contains("js: shared(+\"0\")"));
        // only the activity in front heard the sign-in
        assertEquals(1, ShadowLog.getLogsForTag("FacebookUtility").stream().filter(l -> l.msg.equals("You have logged in!")).count());
        op("deletePhoto", "src", "request_photo" + photo);
        assertTrue(reported("photo: deleted a.png"));
        op("sharePhoto", "sharePhotoCB", "shared", "src", "request_photo" + photo, "comment", "hi");
        // After deletion, the same share reports -1.
        assertTrue(news().contains("js: shared(+\"-1\")"));
    }

    @Test
    public void startRegistersForPushAndPostsTheIdToTheRegistry() throws Exception {
        // Blocks until the registry has received a post to the GCM register path, with 5000 as the
        // limit.
        Launcher.registry().awaitPost("/1/rest/register/gcm", 5000);
        step("wait 1");
        // The posted body is JSON that starts with the regId field.
        assertTrue(Launcher.registry().posts().stream().anyMatch(p -> p.body.startsWith("{\"regId\":")));
    }
}
