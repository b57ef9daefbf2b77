/*
 * Keeps a VPN interface open so the system applies the two DNS servers passed to start(), and
 * reports whether it is up. start() and stop() only send intents, and onStartCommand does the work
 * on the service. Every path that drops the interface goes through closeInterface, which clears
 * the static flag and the stored preference together. Callers in other classes can read the state
 * through isRunning() or that preference without binding to the service.
 */
package com.zendavex.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.InetAddress;

/**
 * Puts the DNS pair chosen in NetworkProtectionPlugin in force through a VPN interface. The
 * interface stays up while its descriptor is open, so stop() asks the service to close it.
 */
public class DnsVpnService extends VpnService {

    private static final String ACTION_STOP = "com.zendavex.mobile.DNS_VPN_STOP";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_DNS1 = "dns1";
    private static final String EXTRA_DNS2 = "dns2";

    /**
     * Static and volatile so isRunning() can be read from any thread without a service instance;
     * it is false until an interface is established.
     */
    private static volatile boolean running;

    private ParcelFileDescriptor vpnInterface;

    public static boolean isRunning() {
        return running;
    }

    public static void start(Context context, String mode, String dns1, String dns2) {
        Intent intent = new Intent(context, DnsVpnService.class)
            .putExtra(EXTRA_MODE, mode)
            .putExtra(EXTRA_DNS1, dns1)
            .putExtra(EXTRA_DNS2, dns2);
        context.startService(intent);
    }

    public static void stop(Context context) {
        context.startService(new Intent(context, DnsVpnService.class).setAction(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service, and it is treated
        // like a stop, so a restart never rebuilds the interface.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            closeInterface();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A start with another pair replaces the interface.
        closeInterface();
        try {
            vpnInterface = new Builder()
                .setSession("ZendaVex DNS (" + intent.getStringExtra(EXTRA_MODE) + ")")
                .addAddress(InetAddress.getByAddress(new byte[] { 10, 0, 0, 2 }), 32)
                .addDnsServer(InetAddress.getByName(intent.getStringExtra(EXTRA_DNS1)))
                .addDnsServer(InetAddress.getByName(intent.getStringExtra(EXTRA_DNS2)))
                .establish();
        } catch (Exception error) {
            Log.e("XPlayNetProtect", "establish", error);
        }
        // establish() returns null without consent or when the system refuses.
        if (vpnInterface == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_STICKY lets the system restart the service, and such a restart arrives as the null
        // intent handled above.
        setRunning(true);
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        closeInterface();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        closeInterface();
        super.onDestroy();
    }

    private void closeInterface() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (Exception ignored) {
            }
            vpnInterface = null;
        }
        // Runs even when no interface was open, so a stop with nothing running still writes false.
        setRunning(false);
    }

    /** Mirrors the state into the flag that NetworkProtectionPlugin.getStatus reads. */
    private void setRunning(boolean active) {
        running = active;
        // apply() writes asynchronously; the static flag is the value that is current at once.
        getSharedPreferences("xplay_mobile_network_protection", MODE_PRIVATE).edit()
            .putBoolean("vpn_active", active)
            .apply();
    }
}
