/*
 * Drives MusicWebViewPlugin through the bridge and through its views. Each test opens the overlay
 * with a video, then reads the plugin's private views and state by reflection, and reads the
 * page's calls back through the recorded scripts. The "action" listener is registered before every
 * test, so actions() lists each event the plugin sent, in order, starting with "landscape" once
 * the overlay opens. pageCalls invokes the shell page's JavaScript interface directly, taking the
 * page's place.
 */
package com.zendavex.mobile;

import static com.zendavex.mobile.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicWebViewPluginTest {

    private BridgeHarness app;
    private String actions;

    @Before
    public void launch() {
        // Set before launch so the picture-in-picture button starts out available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        app = BridgeHarness.start();
        actions = app.listen("MusicWebView", "action");
    }

    private MusicWebViewPlugin plugin() {
        return (MusicWebViewPlugin) app.activity.getBridge().getPlugin("MusicWebView").getInstance();
    }

    /**
     * Reads a private field of the live plugin by name; a renamed field fails here at run time.
     */
    private <T> T field(String name) {
        return ReflectionHelpers.getField(plugin(), name);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return app.call("MusicWebView", method, options);
    }

    private String actions() {
        // Runs posted work first so events the last call queued are already recorded.
        BridgeHarness.idle();
        StringBuilder all = new StringBuilder();
        for (JSONObject event : app.answers(actions)) {
            all.append(event.optString("action")).append(' ');
        }
        return all.toString().trim();
    }

    private WebView page() {
        return field("webView");
    }

    private ShadowWebView pageShadow() {
        return shadowOf(page());
    }

    /** Calls the shell page's bridge object, as the page's script would. */
    private void pageCalls(String method, Object... args) throws Exception {
        // Every declared method with that name is invoked with the same arguments.
        Object bridge = pageShadow().getJavascriptInterface("XPlayMusicNative");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        BridgeHarness.idle();
    }

    private String text(String view) {
        return ((TextView) field(view)).getText().toString();
    }

    private int visibility(String view) {
        return ((View) field(view)).getVisibility();
    }

    private void openVideo(String id) throws Exception {
        assertTrue(call("open", json("videoId", id, "title", "Song", "subtitle", "Artist")).getBoolean("success"));
    }

    @Test
    public void warmUpAnswersOk() throws Exception {
        assertTrue(call("warmUp", null).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void openShowsTheShellAboveTheAppInLandscape() throws Exception {
        // Open with none of url, html or videoId fails with this message.
        assertEquals("url_or_html_or_videoId_required", call("open", json("title", "x")).getJSONObject("error").getString("message"));
        // The id holds characters outside letters, digits, "_" and "-"; the shell shows them
        // removed, giving 'abcd_1-'.
        openVideo("ab c!d_1-");
        ShadowWebView.LoadDataWithBaseURL shell = pageShadow().getLastLoadDataWithBaseURL();
        assertEquals("https://com.zendavex.mobile/", shell.baseUrl);
        assertTrue(shell.data.contains("_vid='abcd_1-'"));
        View overlay = field("overlay");
        ViewGroup parent = (ViewGroup) app.webView.getParent();
        // The overlay must be the last child, drawn above the app's WebView.
        assertEquals(parent.getChildCount() - 1, parent.indexOfChild(overlay));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        assertEquals("landscape", actions());
        assertTrue(call("isOpen", null).getJSONObject("data").getBoolean("open"));
        assertEquals("Song", text("titleView"));

        // Raw html is loaded with a different base URL from the videoId shell.
        call("open", json("html", "<p>hi</p>"));
        assertEquals("https://www.youtube.com", pageShadow().getLastLoadDataWithBaseURL().baseUrl);
        call("open", json("url", "https://www.youtube.com/embed/x"));
        assertEquals("https://www.youtube.com/embed/x", pageShadow().getLastLoadedUrl());
        // A url open loads it directly, sending the app's base URL as the Referer.
        assertEquals("https://com.zendavex.mobile/", pageShadow().getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void loadSwapsTheTrackWhileOpenAndOpensOtherwise() throws Exception {
        // load checks its own requirement, with a message that differs from open's.
        assertEquals("videoId_or_html_required", call("load", json("title", "x")).getJSONObject("error").getString("message"));
        assertTrue(call("load", json("videoId", "first")).getBoolean("success"));
        assertEquals(View.VISIBLE, visibility("overlay"));
        assertEquals("landscape", actions());
        call("load", json("videoId", "second", "title", "Next"));
        assertTrue(pageShadow().getLastLoadDataWithBaseURL().data.contains("_vid='second'"));
        assertEquals("Next", text("titleView"));
        // A second load while open does not send another landscape action.
        assertEquals("landscape", actions());
    }

    @Test
    public void updateInfoHidesEmptyFields() throws Exception {
        openVideo("v");
        // An empty title falls back to "Play Music", and an empty count hides its view.
        call("updateInfo", json("title", "", "subtitle", "Live", "count", ""));
        assertEquals("Play Music", text("titleView"));
        assertEquals(View.VISIBLE, visibility("metaView"));
        assertEquals(View.GONE, visibility("countView"));
        call("updateInfo", json("count", "3/10"));
        assertEquals("3/10", text("countView"));
        // Fields left out of an update are treated as empty, so metaView is hidden again.
        assertEquals(View.GONE, visibility("metaView"));
    }

    @Test
    public void closeHidesTheOverlayAndSaysSo() throws Exception {
        openVideo("v");
        String closed = app.listen("MusicWebView", "closed");
        call("close", null);
        assertEquals(View.GONE, visibility("overlay"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertEquals("landscape closed", actions());
        assertTrue(app.answers(closed).get(0).getBoolean("closed"));
        assertFalse(call("isOpen", null).getJSONObject("data").getBoolean("open"));
        // After close, no further page scripts run for the next 1500 ms of clock time.
        int polls = BridgeHarness.scripts(page()).size();
        BridgeHarness.idleFor(1500);
        assertEquals(polls, BridgeHarness.scripts(page()).size());
    }

    @Test
    public void overlayControls() throws Exception {
        openVideo("v");
        View playPause = field("playPauseBtn");
        playPause.performClick();
        assertEquals("Reproduzir", playPause.getContentDescription());
        List<String> scripts = BridgeHarness.scripts(page());
        assertTrue(scripts.get(scripts.size() - 1).contains("xplayPause"));
        playPause.performClick();
        assertTrue(scripts.get(scripts.size() - 1).contains("xplayPlay"));
        ViewGroup controls = (ViewGroup) playPause.getParent();
        // Children 0 and 2 of the controls row are taken as prev and next, by the order of actions
        // checked below.
        controls.getChildAt(0).performClick();
        controls.getChildAt(2).performClick();
        assertEquals("landscape pause play prev next", actions());

        // Gives a 240 s duration so the seek bar maps progress to time: 500 of 1000 is 120.0 s.
        pageCalls("onTime", 0d, 240d, true, true);
        SeekBar seek = field("seekBar");
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(500);
        drag.onStopTrackingTouch(seek);
        assertEquals("window.xplaySeek&&window.xplaySeek(120.0);", scripts.get(scripts.size() - 1));

        View rotate = field("rotateFsBtn");
        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        // The rotate button toggles, so a second press returns to landscape.
        rotate.performClick();
        assertTrue(actions().endsWith("portrait landscape"));

        // After 3100 ms of idle clock the footer is hidden and the tap layer shown.
        BridgeHarness.idleFor(3100);
        assertEquals(View.GONE, visibility("footer"));
        View tapLayer = field("tapLayer");
        assertEquals(View.VISIBLE, tapLayer.getVisibility());
        long now = SystemClock.uptimeMillis();
        tapLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tapLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // A tap on the tap layer brings the footer back.
        assertEquals(View.VISIBLE, visibility("footer"));

        ((ViewGroup) field("head")).getChildAt(0).performClick();
        assertTrue(actions().endsWith("closed"));
    }

    @Test
    public void pageBridgeDrivesTimeSeekBarIconAndEnded() throws Exception {
        openVideo("v");
        pageCalls("onShellReady");
        assertTrue(field("ytShellReady"));
        pageCalls("onTime", 45d, 180d, true, true);
        assertEquals("00:45", text("timeCurView"));
        assertEquals("03:00", text("timeDurView"));
        // 45 of 180 seconds is a quarter, so the bar reads 250 of 1000.
        assertEquals(250, ((SeekBar) field("seekBar")).getProgress());
        // A zero duration keeps the last known 03:00; 3725 s shows as 62:05 and the bar is capped
        // at 1000. Passing false sets the play button back to "Reproduzir".
        pageCalls("onTime", 3725d, 0d, false, true);
        assertEquals("62:05", text("timeCurView"));
        assertEquals("03:00", text("timeDurView"));
        assertEquals(1000, ((SeekBar) field("seekBar")).getProgress());
        assertEquals("Reproduzir", ((View) field("playPauseBtn")).getContentDescription());
        // Negative or NaN times show as 00:00.
        pageCalls("onTime", -1d, Double.NaN, true, true);
        assertEquals("00:00", text("timeCurView"));
        pageCalls("onError");

        pageCalls("onEnded");
        // A second ended within a short wall-clock window sends no extra event.
        pageCalls("onEnded");
        assertEquals("landscape ended", actions());
        // The de-duplication reads the wall clock.
        Thread.sleep(900);
        pageCalls("onEnded");
        assertEquals("landscape ended ended", actions());

        int before = BridgeHarness.scripts(page()).size();
        // Polling needs the clock to move: within 600 ms the first new script is a state request.
        BridgeHarness.idleFor(600);
        assertTrue(BridgeHarness.scripts(page()).get(before).contains("xplayGetState"));
    }

    @Test
    public void navigationFilter() throws Exception {
        openVideo("v");
        WebViewClient client = pageShadow().getWebViewClient();
        // YouTube and Google account pages stay in the WebView; other hosts, and a youtube host
        // with a non-web scheme, are intercepted.
        assertFalse(client.shouldOverrideUrlLoading(page(), "https://m.youtube.com/watch?v=a"));
        assertFalse(client.shouldOverrideUrlLoading(page(), "https://accounts.google.com/x"));
        assertTrue(client.shouldOverrideUrlLoading(page(), "https://example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(page(), "ftp://www.youtube.com/x"));
        String shell = pageShadow().getLastLoadDataWithBaseURL().data;
        assertTrue(client.shouldOverrideUrlLoading(page(), "market://details?id=x"));
        assertTrue(client.shouldOverrideUrlLoading(page(), "vnd.youtube:Zz9"));
        // Store and app links without a readable video id are intercepted but leave the loaded
        // shell unchanged.
        assertEquals(shell, pageShadow().getLastLoadDataWithBaseURL().data);
        // Each link's video id is taken from its watch query, short link path or embed path, and
        // loaded in the shell.
        String[][] links = {
            { "intent://www.youtube.com/watch?v=abc#Intent;package=com.google.android.youtube;end", "abc" },
            { "vnd.youtube://youtu.be/short1?t=5", "short1" },
            { "intent://www.youtube.com/embed/emb2/x#Intent;end", "emb2" },
        };
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(page(), link[0]));
            assertTrue(link[0], pageShadow().getLastLoadDataWithBaseURL().data.contains("_vid='" + link[1] + "'"));
        }
    }

    @Test
    public void pictureInPictureHidesTheBarsAndMainActivityForwardsItsEnd() throws Exception {
        openVideo("v");
        View pip = field("pipBtn");
        assertEquals(View.VISIBLE, pip.getVisibility());
        pip.performClick();
        // Pressing the button enters picture-in-picture, which hides both bars and the button
        // itself.
        assertTrue(app.activity.isInPictureInPictureMode());
        assertEquals(View.GONE, visibility("head"));
        assertEquals(View.GONE, visibility("footer"));
        assertEquals(View.GONE, pip.getVisibility());
        // Called on the activity directly, so MainActivity's forwarding is what restores the bars.
        app.activity.onPictureInPictureModeChanged(false, new Configuration());
        BridgeHarness.idle();
        assertEquals(View.VISIBLE, visibility("head"));
        assertEquals(View.VISIBLE, pip.getVisibility());
        app.activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(View.GONE, visibility("footer"));

        // With picture-in-picture on again, the shell's WebView is expected to end unpaused even
        // after its own onPause and the activity's pause.
        page().onPause();
        app.controller.pause();
        assertFalse(((BridgeHarness.RecordingWebView) Shadow.extract(page())).paused);
    }

    @Test
    public void pipButtonNeedsTheSystemFeature() throws Exception {
        // Turned off after launch but before open, so the button's visibility is decided when the
        // overlay opens.
        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        openVideo("v");
        assertEquals(View.GONE, visibility("pipBtn"));
    }

    @Test
    public void destroyingTheActivityRemovesTheOverlay() throws Exception {
        openVideo("v");
        View overlay = field("overlay");
        WebView page = page();
        // Destroying the activity removes the overlay from its parent and destroys the shell's
        // WebView.
        app.controller.pause().stop().destroy();
        BridgeHarness.idle();
        assertNull(overlay.getParent());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }
}
