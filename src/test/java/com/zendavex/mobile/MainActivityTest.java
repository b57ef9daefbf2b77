/*
 * Launches the app once through the harness and checks that all three plugins are registered and
 * answer their first calls: NativePlayer is available, MusicWebView is closed and
 * NetworkProtection's mode starts as "auto".
 */
package com.zendavex.mobile;

import static com.zendavex.mobile.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity launches with the three plugins, and each answers through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesWithThePluginsAndEachAnswersThroughTheBridge() throws Exception {
        BridgeHarness app = BridgeHarness.start();
        for (String id : new String[] { "NativePlayer", "MusicWebView", "NetworkProtection" }) {
            assertNotNull(id, app.activity.getBridge().getPlugin(id));
        }

        JSONObject player = app.call("NativePlayer", "isAvailable");
        assertTrue(player.getBoolean("success"));
        assertTrue(player.getJSONObject("data").getBoolean("available"));

        JSONObject music = app.call("MusicWebView", "isOpen");
        assertFalse(music.getJSONObject("data").getBoolean("open"));

        // Empty options are sent explicitly here; post would substitute an empty object for null
        // anyway.
        JSONObject network = app.call("NetworkProtection", "getStatus", json());
        assertEquals("auto", network.getJSONObject("data").getString("mode"));
    }
}
