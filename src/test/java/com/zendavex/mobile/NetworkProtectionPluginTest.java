/*
 * Robolectric tests that drive the NetworkProtection plugin through BridgeHarness and check three
 * kinds of effect: the plugin's SharedPreferences, the intents it queues for DnsVpnService, and
 * the consent activity it launches. ShadowVpnService's prepare result decides whether a setMode
 * call answers at once or waits for the consent result. EstablishingBuilder gives the service a
 * real descriptor in the JVM so that its running state can be checked. Preferences,
 * started-service queues and shadow state outlive a single call, so each test reads them directly
 * after acting.
 */
package com.zendavex.mobile;

import static com.zendavex.mobile.BridgeHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;


import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkProtectionPluginTest {

    /** Stands in for Android's VPN: establish() gives one end of a pipe and keeps the config. */
    @Implements(VpnService.Builder.class)
    public static class EstablishingBuilder {
        /**
         * Static, so it keeps the config of the last establish() in any test; only the test that
         * installs this shadow reads it, and only after establishing.
         */
        static Object lastConfig;
        @RealObject VpnService.Builder real;

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Taken by reflection before returning so the test can read the DNS servers the
            // service added to the builder.
            lastConfig = ReflectionHelpers.getField(real, "mConfig");
            // Returns a non-null descriptor, so the service gets an interface;
            // serviceWithoutAnInterfaceIsNotRunning shows the service ends up not running without
            // this shadow.
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    private BridgeHarness app;

    @Before
    public void launch() {
        app = BridgeHarness.start();
    }

    @After
    public void reset() {
        // The prepare result is static shadow state; resetting it keeps one test's null result
        // from reaching the next, and the consent tests depend on prepare asking for consent by
        // default.
        ShadowVpnService.reset();
    }

    private static SharedPreferences prefs() {
        // Same file and keys (selected_mode, dns_primary, dns_secondary, vpn_active) that the
        // plugin and the service read and write.
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("xplay_mobile_network_protection", Context.MODE_PRIVATE);
    }

    private JSONObject setMode(String mode) throws Exception {
        return app.call("NetworkProtection", "setMode", json("mode", mode));
    }

    private static Intent nextServiceIntent() {
        // Pops the queue, so every call consumes one intent, and it gives null when nothing was
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void getStatusReportsTheSavedModeAndPair() throws Exception {
        // apply() updates the in-memory preferences at once, so the getStatus call that follows
        // sees these values.
        prefs().edit().putString("selected_mode", "cloudflare").putString("dns_primary", "1.1.1.1")
            .putString("dns_secondary", "1.0.0.1").putBoolean("vpn_active", true).apply();
        JSONObject data = app.call("NetworkProtection", "getStatus").getJSONObject("data");
        assertEquals("cloudflare", data.getString("mode"));
        assertTrue(data.getBoolean("active"));
        assertEquals("1.1.1.1", data.getString("dnsPrimary"));
        assertEquals("1.0.0.1", data.getString("dnsSecondary"));
        assertEquals("Cloudflare (1.1.1.1)", data.getString("label"));
    }

    @Test
    public void autoStopsTheServiceAndClearsTheDns() throws Exception {
        prefs().edit().putString("selected_mode", "google").putString("dns_primary", "8.8.8.8").apply();
        // auto sends a stop even though no service was running, and it overwrites the saved google
        // mode.
        JSONObject data = setMode("auto").getJSONObject("data");
        assertFalse(data.getBoolean("active"));
        assertEquals("auto", data.getString("mode"));
        Intent stop = nextServiceIntent();
        assertEquals(DnsVpnService.class.getName(), stop.getComponent().getClassName());
        // A stop intent carries no DNS extras, which is how it is told apart from a start.
        assertNull(stop.getStringExtra("dns1"));
        // The primary is cleared to an empty string, not removed; a removed key would read as the
        // null default here.
        assertEquals("", prefs().getString("dns_primary", null));
        assertEquals("auto", prefs().getString("selected_mode", null));
    }

    @Test
    public void consentGivenStartsTheServiceWithThePair() throws Exception {
        // A null prepare result means permission is already held, so setMode answers synchronously
        // with no dialog.
        ShadowVpnService.setPrepareResult(null);
        JSONObject answer = setMode("level2");
        assertTrue(answer.getJSONObject("data").getBoolean("active"));
        assertEquals("cloudflare", answer.getJSONObject("data").getString("mode"));
        Intent start = nextServiceIntent();
        assertEquals("1.1.1.1", start.getStringExtra("dns1"));
        assertEquals("1.0.0.1", start.getStringExtra("dns2"));
    }

    @Test
    public void consentDialogGrantedStartsTheService() throws Exception {
        // post instead of call: the answer is held back until the consent activity returns, and
        // the id fetches it later.
        String id = app.post("NetworkProtection", "setMode", json("mode", "google"));
        ShadowActivity activity = shadowOf(app.activity);
        // Waits up to 5000 ms for the plugin to launch the consent intent for a result.
        app.until(5000, () -> activity.peekNextStartedActivityForResult() != null);
        // No answer is sent while consent is pending.
        assertTrue(app.answers(id).isEmpty());
        ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
        activity.receiveResult(consent.intent, Activity.RESULT_OK, null);
        JSONObject answer = app.await(id, 5000);
        assertTrue(answer.getJSONObject("data").getBoolean("active"));
        assertEquals("8.8.8.8", nextServiceIntent().getStringExtra("dns1"));
    }

    @Test
    public void consentDeniedRejectsAndGoesBackToAuto() throws Exception {
        // cf is taken as a mode that needs the VPN, since it brings up the consent dialog as well.
        String id = app.post("NetworkProtection", "setMode", json("mode", "cf"));
        ShadowActivity activity = shadowOf(app.activity);
        app.until(5000, () -> activity.peekNextStartedActivityForResult() != null);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        JSONObject answer = app.await(id, 5000);
        assertFalse(answer.getBoolean("success"));
        assertEquals("vpn_permission_denied", answer.getJSONObject("error").getString("message"));
        // A refusal writes auto back, so a later restore does not try the refused mode again.
        assertEquals("auto", prefs().getString("selected_mode", null));
        // Neither a start nor a stop intent was queued.
        assertNull(nextServiceIntent());
    }

    @Test
    public void restoreDefersASavedModeWithNoService() throws Exception {
        // A saved mode with no service running is what restore must handle.
        prefs().edit().putString("selected_mode", "google").apply();
        JSONObject data = app.call("NetworkProtection", "restore").getJSONObject("data");
        assertEquals("google", data.getString("mode"));
        assertFalse(data.getBoolean("active"));
        // deferred is true here, and mode and active show the VPN was not started; with auto saved
        // there is nothing to defer.
        assertTrue(data.getBoolean("deferred"));
        prefs().edit().putString("selected_mode", "auto").apply();
        assertFalse(app.call("NetworkProtection", "restore").getJSONObject("data").getBoolean("deferred"));
    }

    @Test
    public void modeAliasesPairsAndLabels() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Columns: input, expected mode, expected dns_primary, expected label. Inputs are trimmed
        // and case-insensitive (" Level1 " and "DNS.GOOGLE" give google), and an unknown mode such
        // as quad9 falls back to auto with an empty primary.
        String[][] cases = {
            { "google", "google", "8.8.8.8", "Google DNS (8.8.8.8)" },
            { " Level1 ", "google", "8.8.8.8", "Google DNS (8.8.8.8)" },
            { "DNS.GOOGLE", "google", "8.8.8.8", "Google DNS (8.8.8.8)" },
            { "cloudflare", "cloudflare", "1.1.1.1", "Cloudflare (1.1.1.1)" },
            { "level2", "cloudflare", "1.1.1.1", "Cloudflare (1.1.1.1)" },
            { "quad9", "auto", "", "Automático (DNS da operadora)" },
        };
        for (String[] c : cases) {
            JSONObject data = setMode(c[0]).getJSONObject("data");
            // The input is the assertion message, so a failure names the case; the cases share
            // preferences and run in order.
            assertEquals(c[0], c[1], data.getString("mode"));
            assertEquals(c[0], c[3], data.getString("label"));
            assertEquals(c[0], c[2], prefs().getString("dns_primary", null));
        }
    }

    @Test
    @Config(shadows = EstablishingBuilder.class)
    public void serviceEstablishesWithThePairAndStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // start() only queues an intent; Robolectric does not run the service, so it is built from
        // that queued intent.
        DnsVpnService.start(context, "google", "8.8.8.8", "8.8.4.4");
        ServiceController<DnsVpnService> service =
            Robolectric.buildService(DnsVpnService.class, nextServiceIntent()).create().startCommand(0, 1);
        assertTrue(DnsVpnService.isRunning());
        assertTrue(prefs().getBoolean("vpn_active", false));
        List<?> dns = ReflectionHelpers.getField(EstablishingBuilder.lastConfig, "dnsServers");
        // Both addresses reached the builder, in the order given.
        assertEquals("[8.8.8.8, 8.8.4.4]", dns.toString());
        JSONObject status = app.call("NetworkProtection", "getStatus").getJSONObject("data");
        // getStatus reports active from the vpn_active flag the service wrote.
        assertTrue(status.getBoolean("active"));

        DnsVpnService.stop(context);
        // stop() also only queues an intent; it is delivered to the same service instance as
        // startId 2.
        service.withIntent(nextServiceIntent()).startCommand(0, 2);
        assertFalse(DnsVpnService.isRunning());
        assertFalse(prefs().getBoolean("vpn_active", true));
    }

    @Test
    public void serviceWithoutAnInterfaceIsNotRunning() {
        Context context = RuntimeEnvironment.getApplication();
        DnsVpnService.start(context, "google", "8.8.8.8", "8.8.4.4");
        // Without EstablishingBuilder the builder gives no descriptor, so the service must not
        // report running or set vpn_active.
        Robolectric.buildService(DnsVpnService.class, nextServiceIntent()).create().startCommand(0, 1);
        assertFalse(DnsVpnService.isRunning());
        assertFalse(prefs().getBoolean("vpn_active", false));
    }
}
