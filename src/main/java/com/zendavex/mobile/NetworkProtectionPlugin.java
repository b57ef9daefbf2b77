/*
 * Offers a DNS protection switch to JavaScript. The mode (auto, google or cloudflare) and its two
 * DNS addresses are kept in private SharedPreferences, and a non-auto mode starts DnsVpnService
 * with them. setMode requests system VPN consent through an activity result when needed, and
 * vpnPermissionResult finishes the start from the saved mode. getStatus and restore report the
 * saved mode, a label and whether the service runs.
 */
package com.zendavex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

// Proteção de DNS nativa (Android).
@CapacitorPlugin(name = "NetworkProtection")
public class NetworkProtectionPlugin extends Plugin {

    @PluginMethod
    public void getStatus(PluginCall call) {
        SharedPreferences p = prefs();
        String mode = normalizeMode(p.getString("selected_mode", "auto"));
        JSObject result = new JSObject();
        result.put("mode", mode);
        // Active if the service runs or the saved flag is set; this class only ever writes that
        // flag as false.
        result.put("active", DnsVpnService.isRunning() || p.getBoolean("vpn_active", false));
        result.put("dnsPrimary", p.getString("dns_primary", ""));
        result.put("dnsSecondary", p.getString("dns_secondary", ""));
        result.put("label", labelFor(mode));
        call.resolve(result);
    }

    @PluginMethod
    public void setMode(PluginCall call) {
        String nextMode = normalizeMode(call.getString("mode", "auto"));
        // Auto stops the service, clears both addresses and resolves with active false without
        // needing an activity.
        if ("auto".equals(nextMode)) {
            DnsVpnService.stop(getContext());
            prefs().edit()
                .putString("selected_mode", "auto")
                .putString("dns_primary", "")
                .putString("dns_secondary", "")
                .putBoolean("vpn_active", false)
                .apply();
            JSObject ok = new JSObject();
            ok.put("mode", "auto");
            ok.put("active", false);
            ok.put("label", labelFor("auto"));
            ok.put("ok", true);
            call.resolve(ok);
            return;
        }

        String[] dns = dnsFor(nextMode);
        // Mode and addresses are saved before consent is asked, so vpnPermissionResult can read
        // them back once the activity returns.
        prefs().edit()
            .putString("selected_mode", nextMode)
            .putString("dns_primary", dns[0])
            .putString("dns_secondary", dns[1])
            .apply();

        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("no_activity");
            return;
        }

        // prepare returns null when consent was already given, otherwise the Intent for the system
        // consent screen.
        Intent prepare = VpnService.prepare(activity);
        if (prepare != null) {
            // keepAlive holds the call open so the activity callback can resolve it.
            call.setKeepAlive(true);
            startActivityForResult(call, prepare, "vpnPermissionResult");
            return;
        }

        boolean started = startVpn(nextMode, dns[0], dns[1]);
        // Resolves as active once start is requested; a start that throws is logged and gives
        // active false.
        resolveOk(call, nextMode, started);
    }

    @ActivityCallback
    private void vpnPermissionResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // A denial resets the mode to auto but leaves the saved DNS addresses in place.
        if (result.getResultCode() != Activity.RESULT_OK) {
            prefs().edit()
                .putString("selected_mode", "auto")
                .putBoolean("vpn_active", false)
                .apply();
            call.reject("vpn_permission_denied");
            return;
        }
        // Reads back the mode setMode saved; "google" is used only if the key is missing.
        String nextMode = normalizeMode(prefs().getString("selected_mode", "google"));
        String[] dns = dnsFor(nextMode);
        boolean started = startVpn(nextMode, dns[0], dns[1]);
        resolveOk(call, nextMode, started);
    }

    @PluginMethod
    public void restore(PluginCall call) {
        String mode = normalizeMode(prefs().getString("selected_mode", "auto"));
        boolean active = false;
        try {
            active = DnsVpnService.isRunning();
        } catch (Exception ignored) {
        }
        JSObject result = new JSObject();
        result.put("mode", mode);
        result.put("active", active);
        result.put("label", labelFor(mode));
        result.put("ok", true);
        // Nothing is started here; deferred marks a saved non-auto mode whose service is not
        // running.
        result.put("deferred", !active && !"auto".equals(mode));
        call.resolve(result);
    }

    /**
     * True once the start is requested; only an exception from start gives false.
     */
    private boolean startVpn(String mode, String dns1, String dns2) {
        try {
            DnsVpnService.start(getContext(), mode, dns1, dns2);
            return true;
        } catch (Exception error) {
            Log.e("XPlayNetProtect", "startVpn", error);
            return false;
        }
    }

    private void resolveOk(PluginCall call, String mode, boolean active) {
        JSObject result = new JSObject();
        result.put("mode", mode);
        result.put("active", active);
        result.put("label", labelFor(mode));
        result.put("ok", true);
        call.resolve(result);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("xplay_mobile_network_protection", android.content.Context.MODE_PRIVATE);
    }

    private static String normalizeMode(String value) {
        if (value == null) {
            return "auto";
        }
        // Trimmed and lower-cased, so " CF " becomes cloudflare, "Level1" becomes google, and null
        // or "level3" become auto.
        String mode = value.trim().toLowerCase();
        if ("level1".equals(mode) || "google".equals(mode) || "dns.google".equals(mode)) {
            return "google";
        }
        if ("level2".equals(mode) || "cloudflare".equals(mode) || "cf".equals(mode)) {
            return "cloudflare";
        }
        return "auto";
    }

    private static String[] dnsFor(String mode) {
        // Every mode except cloudflare gets the Google addresses.
        if ("cloudflare".equals(mode)) {
            return new String[] { "1.1.1.1", "1.0.0.1" };
        }
        return new String[] { "8.8.8.8", "8.8.4.4" };
    }

    private static String labelFor(String mode) {
        if ("google".equals(mode)) {
            return "Google DNS (8.8.8.8)";
        }
        if ("cloudflare".equals(mode)) {
            return "Cloudflare (1.1.1.1)";
        }
        // Auto and any unknown mode get the carrier label.
        return "Automático (DNS da operadora)";
    }
}
