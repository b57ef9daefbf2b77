/*
 * Checks NativePlayerPlugin end to end on a real player: each test serves a generated two-second
 * silent WAV from a local HTTP server and calls the plugin through the bridge. The plugin's view
 * host sits just below the app's WebView, holding a TextureView that the tests find by position;
 * the player itself is read by reflection. State events arrive on a "state" listener, and until()
 * lets the clock and the player's threads run until the expected event shows.
 */
package com.zendavex.mobile;

import static com.zendavex.mobile.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {

    private BridgeHarness app;
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        app = BridgeHarness.start();
        // 16000 Hz for 2 s gives 64000 data bytes and a 2000 ms duration.
        byte[] wav = wav(16000, 2);
        // Port 0 takes any free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, wav.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(wav);
            }
        });
        server.start();
    }

    @After
    public void close() {
        // Some tests destroy the activity themselves, so this runs only if it is still alive.
        if (!app.activity.isDestroyed()) {
            app.controller.pause().stop().destroy();
            BridgeHarness.idle();
        }
        server.stop(0);
    }

    /** A mono 16-bit PCM WAV of silence. */
    private static byte[] wav(int rate, int seconds) throws Exception {
        // Two bytes per 16-bit mono sample, so 16000 × 2 × 2 = 64000.
        int dataLength = rate * 2 * seconds;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian and WAV fields are little-endian, hence each
        // reverseBytes; the RIFF size is the 36 header bytes after it plus the data.
        out.writeInt(Integer.reverseBytes(36 + dataLength));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        // Byte rate is rate × 2, with a block align of 2 and 16 bits per sample below.
        out.writeInt(Integer.reverseBytes(rate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(dataLength));
        out.write(new byte[dataLength]);
        return bytes.toByteArray();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private NativePlayerPlugin plugin() {
        return (NativePlayerPlugin) app.activity.getBridge().getPlugin("NativePlayer").getInstance();
    }

    private ExoPlayer player() {
        return ReflectionHelpers.getField(plugin(), "player");
    }

    private FrameLayout host() {
        ViewGroup parent = (ViewGroup) app.webView.getParent();
        // The host is the sibling directly before the WebView, so it is drawn behind it.
        return (FrameLayout) parent.getChildAt(parent.indexOfChild(app.webView) - 1);
    }

    private TextureView surface() {
        return (TextureView) host().getChildAt(0);
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject answer = app.call("NativePlayer", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private String error(String method, JSONObject options) throws Exception {
        JSONObject answer = app.call("NativePlayer", method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** Plays the WAV but pauses before it starts, and waits until it is ready. */
    private void loadPaused() throws Exception {
        // Both calls are posted before either is awaited, so the pause is queued before playback
        // starts.
        String play = app.post("NativePlayer", "play", json("url", url("/tone.wav")));
        String pause = app.post("NativePlayer", "pause", null);
        app.await(play, 5000);
        app.await(pause, 5000);
        // The clock advances here so the player can buffer the file and reach ready.
        app.until(10000, () -> player().getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void hostSitsBehindTheWebViewAndIsReleasedOnDestroy() throws Exception {
        assertTrue(data("isAvailable", null).getBoolean("available"));
        assertTrue(data("getStatus", null).getBoolean("ready"));
        FrameLayout host = host();
        assertEquals(View.INVISIBLE, surface().getVisibility());
        // A hidden surface keeps a width of 1.
        assertEquals(1, surface().getLayoutParams().width);
        app.controller.pause().stop().destroy();
        BridgeHarness.idle();
        assertNull(host.getParent());
        assertNull(player());
    }

    @Test
    public void playsAStreamThroughToTheEnd() throws Exception {
        String events = app.listen("NativePlayer", "state");
        // A blank url fails and sends no state event.
        assertEquals("url_required", error("play", json("url", "  ")));
        assertTrue(app.answers(events).isEmpty());
        data("play", json("url", url("/tone.wav")));
        app.until(10000, () -> app.answers(events).toString().contains("ended"));
        List<JSONObject> states = app.answers(events);
        assertTrue(states.get(0).getBoolean("loading"));
        assertTrue(states.toString(), states.stream().anyMatch(s -> s.optBoolean("playing")));
        JSONObject last = states.get(states.size() - 1);
        assertTrue(last.getBoolean("ended"));
        assertFalse(last.getBoolean("playing"));
    }

    @Test
    public void aFailingStreamEndsInAStateWithAnError() throws Exception {
        String events = app.listen("NativePlayer", "state");
        data("play", json("url", url("/missing.wav")));
        // The timeout is long enough for the player's load retries to give up on the 404.
        app.until(60000, () -> app.answers(events).toString().contains("error"));
        JSONObject last = app.answers(events).get(app.answers(events).size() - 1);
        assertFalse(last.getBoolean("playing"));
        assertFalse(last.getBoolean("loading"));
    }

    @Test
    public void pauseSeekPositionAndResume() throws Exception {
        loadPaused();
        JSONObject position = data("getPosition", null);
        assertEquals(0, position.getLong("positionMs"));
        // The duration matches the 2 s file.
        assertEquals(2000, position.getLong("durationMs"));
        assertFalse(position.getBoolean("playing"));
        assertFalse(data("getStatus", null).getBoolean("playing"));

        data("seek", json("positionMs", 1234.5));
        // 1234.5 ms is rounded to 1235, and a negative position is clamped to 0.
        assertEquals(1235, data("getPosition", null).getLong("positionMs"));
        data("seek", json("positionMs", -5.6));
        assertEquals(0, data("getPosition", null).getLong("positionMs"));

        String events = app.listen("NativePlayer", "state");
        data("resumePlay", null);
        app.until(10000, () -> app.answers(events).toString().contains("ended"));
    }

    @Test
    public void positionIsZeroWithoutAKnownDuration() throws Exception {
        JSONObject position = data("getPosition", null);
        assertEquals(0, position.getLong("positionMs"));
        assertEquals(0, position.getLong("durationMs"));
    }

    @Test
    public void volumeIsClampedAndMuteSilencesThePlayer() throws Exception {
        assertEquals("volume_required", error("setVolume", json()));
        // 1.7 is clamped to 1.0 and −1 to 0.0.
        data("setVolume", json("volume", 1.7));
        assertEquals(1.0, data("getStatus", null).getDouble("volume"), 0);
        data("setVolume", json("volume", -1));
        assertEquals(0.0, player().getVolume(), 0);

        data("setVolume", json("volume", 0.5));
        data("setMuted", json("muted", true));
        JSONObject status = data("getStatus", null);
        assertTrue(status.getBoolean("muted"));
        assertEquals(0.5, status.getDouble("volume"), 0);
        // Muting sets the player's volume to 0 while status still reports the stored 0.5.
        assertEquals(0.0, player().getVolume(), 0);
        data("setVolume", json("volume", 0));
        // A volume of 0 counts as muted, and a nonzero volume unmutes and is applied.
        assertTrue(data("getStatus", null).getBoolean("muted"));
        data("setVolume", json("volume", 0.25));
        assertFalse(data("getStatus", null).getBoolean("muted"));
        assertEquals(0.25, player().getVolume(), 0);
    }

    @Test
    public void boundsPlaceTheSurfaceWhichShowsOnlyWithAFrame() throws Exception {
        // y 20.4 rounds to 20 and width 0.4 becomes 1; the surface stays invisible with no frame
        // loaded.
        data("setBounds", json("x", 10, "y", 20.4, "width", 0.4, "height", 300, "visible", true));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(1, params.width);
        assertEquals(300, params.height);
        assertEquals(View.INVISIBLE, surface().getVisibility());

        loadPaused();
        data("setBounds", json("x", 0, "y", 0, "width", 640, "height", 360, "visible", true));
        assertEquals(View.VISIBLE, surface().getVisibility());
        data("setBounds", json("x", 0, "y", 0, "width", 640, "height", 360, "visible", false));
        assertEquals(View.INVISIBLE, surface().getVisibility());
        String events = app.listen("NativePlayer", "state");
        data("resumePlay", null);
        app.until(10000, () -> app.answers(events).toString().contains("\"playing\":true"));
        // After visible:false, playback does not show the surface again.
        assertEquals(View.INVISIBLE, surface().getVisibility());
    }

    @Test
    public void stopClearsThePlayerAndHidesTheSurface() throws Exception {
        loadPaused();
        data("setBounds", json("width", 640, "height", 360));
        String events = app.listen("NativePlayer", "state");
        data("stop", null);
        // stop removes every media item and sends a state that is neither loading nor playing.
        assertEquals(0, player().getMediaItemCount());
        assertEquals(View.INVISIBLE, surface().getVisibility());
        JSONObject state = app.answers(events).get(0);
        assertFalse(state.getBoolean("loading"));
        assertFalse(state.getBoolean("playing"));
    }

    @Test
    public void fullscreenFillsTheHostAndShrinksBack() throws Exception {
        data("setFullscreen", json("enabled", true));
        // Fullscreen fills the host; turning it off returns to the 1 × 1 hidden size.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface().getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface().getLayoutParams().height);
        data("setFullscreen", json("enabled", false));
        assertEquals(1, surface().getLayoutParams().width);
        assertEquals(1, surface().getLayoutParams().height);
    }

    @Test
    public void orientationAndImmersiveMode() throws Exception {
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        data("setOrientation", json("mode", "LANDSCAPE"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        // Landscape also sets the keep-screen-on flag.
        assertTrue((app.activity.getWindow().getAttributes().flags & keepOn) != 0);
        // An unknown mode gives portrait and clears the keep-screen-on flag.
        data("setOrientation", json("mode", "upside"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        assertEquals(0, app.activity.getWindow().getAttributes().flags & keepOn);

        // Immersive mode sets and clears the same keep-screen-on flag.
        data("setImmersiveMode", json("enabled", true));
        assertTrue((app.activity.getWindow().getAttributes().flags & keepOn) != 0);
        data("setImmersiveMode", json("enabled", false));
        assertEquals(0, app.activity.getWindow().getAttributes().flags & keepOn);
    }
}
