/*
 * Runs the app's parent activity under Robolectric from a script of lines. Each line becomes a
 * lifecycle change, a relay operation, a host event or a wait. After each line, settle idles the
 * main looper and poll prints any new dialogs, started activities, analytics log lines and
 * photo-folder changes into EVENTS. The nested shadows add reporting to WebView, MediaPlayer and
 * NotificationManager calls, and each still calls through to Robolectric's own shadow.
 */
package com.taltario.virobaby.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.taltario.virobaby.R;
import com.taltario.virobaby.VBParentUIActivity;
import com.taltario.virobaby.js.relay.JavascriptRelay;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start of the app on this machine. Robolectric stands in for the phone; this class does the
 * host's part and no more: it creates VBParentUIActivity as Android does, plays the page (a WebView
 * runs no JavaScript here) by handing each operation line of a script to the relay registered as
 * "roadman", plays the user's host events, and prints what the app shows: every javascript: call
 * into the page, notification, dialog, started activity, sound, photo file and analytics event.
 *
 * <pre>java ... Launcher SCRIPT      (or --baby NAME to run the baby-unit stand-in)</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Launcher.PageWebView.class, Launcher.PlayedSound.class,
        Launcher.PostedNotifications.class, LoopbackAddress.class, PhoneBluetooth.Radio.class,
        PhoneBluetooth.RemoteDevice.class, PhoneBluetooth.RfcommSocket.class })
public class Launcher {

    /** Everything reported, in order; tests read it. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    /** Operations the page has queued for the jsobjbridge://getNotification bridge. */
    private static final Deque<String> BRIDGE = new ArrayDeque<String>();

    private static ActivityController<VBParentUIActivity> sApp;
    private static RegistryServer sRegistry;
    private static String sPageUrl;
    /** The ids of the last baby units the app listed: $FOUND in a script line, $FOUND3 of type 3. */
    private static Map<String, String> sFound = new HashMap<String, String>();
    private static Object sLastDialog;
    private static int sAnalyticsSeen;
    private static Map<String, Long> sPhotos = new HashMap<String, Long>();

    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("launcher failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String[] args = System.getProperty("launcher.args", "").split("\n");
        if (args[0].equals("--baby")) {
            BabyUnit.main(java.util.Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        start();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                step(line.trim());
            }
        }
        step("destroy");
    }

    /** The phone, its servers, and the first start of the app. */
    public static void start() throws Exception {
        EVENTS.clear();
        if (Boolean.getBoolean("launcher.log")) {
            ShadowLog.stream = System.out;
        }
        Servers.start();
        if (sRegistry != null) {
            sRegistry.stop();
        }
        sRegistry = new RegistryServer(80);
        Phone.setUp();
        step("launch");
    }

    public static void step(String line) throws Exception {
        report("> " + line);
        line = line.replace("$PHOTOS", photoFolder().getAbsolutePath());
        Matcher found = Pattern.compile("\\$FOUND(\\d?)").matcher(line);
        while (found.find()) {
            line = line.replace(found.group(), sFound.getOrDefault(found.group(1), ""));
        }
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        if (line.startsWith("{")) {
            operation(line);
        } else if (words[0].equals("wait")) {
            long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                poll();
            }
        } else if (words[0].equals("launch")) {
            if (sApp != null) {
                sApp.pause().stop().destroy();
                settle();
            }
            sApp = Robolectric.buildActivity(VBParentUIActivity.class).setup();
            front(true);
            settle();
            fetch(new URL(sPageUrl).getPath());
        } else if (words[0].equals("pause")) {
            sApp.pause().stop();
            front(false);
        } else if (words[0].equals("resume")) {
            sApp.restart().start().resume();
            front(true);
        } else if (words[0].equals("destroy")) {
            sApp.pause().stop().destroy();
            front(false);
        } else if (words[0].equals("headset")) {
            Phone.headset(Integer.parseInt(arg));
            settle();
            report("speaker: " + (Phone.speakerOn() ? "on" : "off"));
        } else if (words[0].equals("network")) {
            Phone.network(arg.equals("on"));
        } else if (words[0].equals("dialog")) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            int button = arg.equals("now") ? AlertDialog.BUTTON_POSITIVE
                    : arg.equals("later") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE;
            dialog.getButton(button).performClick();
        } else if (words[0].equals("bridge")) {
            BRIDGE.add(arg);
            // On a phone the WebView calls shouldOverrideUrlLoading itself when the page
            // navigates. Here nothing navigates, so the step calls it directly with the bridge
            // URL.
            webView().getWebViewClient().shouldOverrideUrlLoading(webView(), "jsobjbridge://getNotification");
        } else if (words[0].equals("photo")) {
            // The user copies a picture into the photo folder.
            photoFolder().mkdirs();
            Files.copy(Paths.get("src/main/res/drawable/icon.png"), new File(photoFolder(), arg).toPath());
        } else if (words[0].equals("bluetooth")) {
            if (arg.equals("off")) {
                PhoneBluetooth.outOfRange();
            } else {
                PhoneBluetooth.inRange(arg);
            }
        } else if (words[0].equals("fetch")) {
            fetch(arg);
        } else {
            report("unknown line: " + line);
        }
        settle();
    }

    /** The page calls the relay; an exception thrown there reaches the page as a script error. */
    private static void operation(String json) {
        try {
            relay().javascriptOperation(json);
        } catch (RuntimeException e) {
            report("page: error " + e);
        }
    }

    /** Lets the app's threads and its main looper run for a moment, then reports what changed. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        poll();
    }

    public static VBParentUIActivity activity() {
        return sApp.get();
    }

    public static WebView webView() {
        return (WebView) ((LinearLayout) activity().findViewById(R.id.LinearLayout2)).getChildAt(0);
    }

    public static JavascriptRelay relay() {
        return (JavascriptRelay) shadowOf(webView()).getJavascriptInterface("roadman");
    }

    /** GET from the app's own server; prints status, type and size, and returns the bytes. */
    public static byte[] fetch(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                new URL(sPageUrl), path).openConnection();
        byte[] body = new byte[0];
        try (InputStream in = connection.getInputStream()) {
            body = in.readAllBytes();
        } catch (Exception e) {
            // the status line below tells
        }
        report("fetch: " + path + " -> " + connection.getResponseCode() + " "
                + connection.getContentType() + " " + body.length + " bytes");
        return body;
    }

    public static RegistryServer registry() {
        return sRegistry;
    }

    public static File photoFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Mommy.Q");
    }

    public static void report(String text) {
        EVENTS.add(text);
        System.out.println(text);
    }

    /** Android reports the app's activity as the top task while it is in front. */
    private static void front(boolean inFront) {
        ActivityManager am = (ActivityManager) Phone.context().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (inFront) {
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = new ComponentName(Phone.context(), VBParentUIActivity.class);
            tasks.add(top);
        }
        shadowOf(am).setTasks(tasks);
    }

    private static void poll() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != sLastDialog) {
            sLastDialog = dialog;
            report("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            report("activity: " + started.getAction() + " " + started.getData());
        }
        List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("FlurryAgent");
        for (; sAnalyticsSeen < analytics.size(); sAnalyticsSeen++) {
            report("analytics: " + analytics.get(sAnalyticsSeen).msg);
        }
        File[] files = photoFolder().listFiles();
        Map<String, Long> now = new HashMap<String, Long>();
        for (File file : files == null ? new File[0] : files) {
            now.put(file.getName(), file.length());
            if (!Long.valueOf(file.length()).equals(sPhotos.get(file.getName()))) {
                report("photo: written " + file.getAbsolutePath() + " " + file.length() + " bytes");
            }
        }
        for (String name : sPhotos.keySet()) {
            if (!now.containsKey(name)) {
                report("photo: deleted " + name);
            }
        }
        sPhotos = now;
    }

    /** The page: prints each call the app makes into it and answers the bridge. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Unlike Android's WebView, a javascript: URL runs no script here; this shadow only
            // prints it. For the getNotification call, it hands the next queued bridge operation
            // straight to the relay, or {} when nothing is queued.
            if (!url.startsWith("javascript:")) {
                sPageUrl = url;
                report("page: load " + url);
            } else if (url.contains("viro.utility.json.getNotification()")) {
                String queued = BRIDGE.poll();
                report("page: bridge hands on " + queued);
                operation(queued == null ? "{}" : queued);
            } else {
                report("js: " + url.substring("javascript:".length()));
                Matcher found = Pattern.compile("\\(\\[\\{id: (-?\\d+), type:(\\d)").matcher(url);
                if (found.find()) {
                    sFound.put("", found.group(1));
                    sFound.put(found.group(2), found.group(1));
                }
            }
        }
    }

    /** The phone's speaker: tells which sound the app starts. */
    @Implements(MediaPlayer.class)
    public static class PlayedSound extends ShadowMediaPlayer {
        private static final Map<MediaPlayer, String> NAMES = new HashMap<MediaPlayer, String>();

        @RealObject
        private MediaPlayer mPlayer;

        @Implementation
        protected static MediaPlayer create(Context context, int resid) {
            MediaPlayer player = ShadowMediaPlayer.create(context, resid);
            NAMES.put(player, context.getResources().getResourceEntryName(resid));
            return player;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            report("sound: started " + NAMES.get(mPlayer));
        }
    }

    /** The status bar: tells each notification posted or cancelled. */
    @Implements(NotificationManager.class)
    public static class PostedNotifications extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(int id, Notification notification) {
            super.notify(id, notification);
            report("notification: posted " + id + " \"" + notification.tickerText + "\"");
        }

        @Implementation
        @Override
        protected void cancel(int id) {
            super.cancel(id);
            report("notification: cancelled " + id);
        }
    }
}
