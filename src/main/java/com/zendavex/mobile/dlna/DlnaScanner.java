/*
 * Discovers DLNA media renderers on the local network by sending SSDP M-SEARCH multicasts and then
 * fetching each responder's device description XML. start() runs three searches one after another
 * on a pooled worker thread. Each search hands every LOCATION header it receives to another pooled
 * task, fetchDevice, which parses the XML and keeps only devices that expose an AVTransport
 * control URL. Found devices accumulate in a map guarded by the scanner's monitor and are reported
 * through the Listener. A run counter shared by start(), stop() and the workers decides which scan
 * owns the multicast lock, the published socket and the scanning flag.
 */
package com.zendavex.mobile.dlna;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Descoberta SSDP de MediaRenderer DLNA: M-SEARCH + parse do <device> XML.
 * Resultados acumulam de forma incremental via listener.
 */
public class DlnaScanner {

    /**
     * Callbacks run on executor threads, not the caller's. onDevice can come from several fetch
     * tasks at once, and it can still arrive after onFinished, because fetches are queued without
     * being awaited.
     */
    public interface Listener {
        void onDevice(DlnaDevice device);
        void onFinished();
        void onError(String message);
    }

    private static final String TAG = "DlnaScanner";
    private static final String SSDP_ADDR = "239.255.255.250";
    private static final int SSDP_PORT = 1900;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Keyed by device id, which is the UDN or else the LOCATION URL. Insertion order is kept, so
     * getDevices lists devices in discovery order. Every access is synchronized on the scanner.
     */
    private final Map<String, DlnaDevice> devices = new LinkedHashMap<>();
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    // Counts starts and stops, so a worker still finishing after stop() leaves alone the lock and
    // flag of a scan started since.
    private final AtomicInteger runs = new AtomicInteger();
    private final Context appContext;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Volatile so that stop(), called from another thread, sees the socket the current search
     * published.
     */
    private volatile DatagramSocket socket;

    public DlnaScanner(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public synchronized List<DlnaDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized DlnaDevice getDevice(String id) {
        return devices.get(id);
    }

    public boolean isScanning() {
        return scanning.get();
    }

    /**
     * While a scan is running, a second call only gets onFinished at once and starts nothing.
     */
    public void start(Listener listener) {
        if (!scanning.compareAndSet(false, true)) {
            if (listener != null) listener.onFinished();
            return;
        }
        // Marks this scan. Both start() and stop() bump the counter, so a worker's check
        // runs.get() == run fails once anything newer happened. For example, start gives 1, stop
        // makes 2 and a new start makes 3; the first worker then compares 3 with 1 and backs off.
        int run = runs.incrementAndGet();
        executor.execute(() -> {
            try {
                // Checked under the lock that stop() releases with, so a scan stopped before this
                // point takes no multicast lock and leaves the list of a scan started since.
                synchronized (DlnaScanner.this) {
                    if (runs.get() == run) {
                        acquireMulticast();
                        devices.clear();
                    }
                }
                // The three searches run back to back, each lasting about 2.8 s, so a full scan
                // takes roughly 8.4 s unless stopped. A device answering more than one search
                // target is still added only once, because fetchDevice drops ids already present.
                searchOnce("urn:schemas-upnp-org:device:MediaRenderer:1", listener, run);
                searchOnce("urn:schemas-upnp-org:service:AVTransport:1", listener, run);
                searchOnce("ssdp:all", listener, run);
                if (listener != null) listener.onFinished();
            } catch (Exception e) {
                Log.e(TAG, "scan failed", e);
                if (listener != null) {
                    listener.onError(e.getMessage() != null ? e.getMessage() : "Falha na busca DLNA");
                }
            } finally {
                // After stop() the lock and flag are released already, and may be a later scan's.
                if (runs.get() == run) {
                    releaseMulticast();
                    scanning.set(false);
                }
            }
        });
    }

    /**
     * Bumping runs first makes the running worker's loop and finally block treat its scan as
     * stale, so stop() itself releases the lock and clears the flag. Closing the socket makes a
     * blocked receive throw, so the search returns promptly.
     */
    public void stop() {
        runs.incrementAndGet();
        scanning.set(false);
        try {
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (Exception ignored) {
        }
        releaseMulticast();
    }

    /**
     * shutdownNow also interrupts running fetch and search tasks, and the executor accepts no new
     * tasks afterwards.
     */
    public void shutdown() {
        stop();
        executor.shutdownNow();
    }

    /**
     * MX: 2 asks responders to answer within 2 seconds. The 2.5 s socket timeout makes receive
     * return periodically, so the loop can recheck the flag, the run and the deadline.
     */
    private void searchOnce(String st, Listener listener, int run) throws Exception {
        String msearch = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_ADDR + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n"
                + "ST: " + st + "\r\n\r\n";
        DatagramSocket ds = new DatagramSocket();
        // Published so stop() can close it, which makes a blocked receive throw and the loop end.
        // A search left over from before stop() keeps off the socket of a scan started since.
        if (runs.get() == run) socket = ds;
        ds.setSoTimeout(2500);
        ds.setBroadcast(true);
        byte[] data = msearch.getBytes(StandardCharsets.UTF_8);
        try {
            ds.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDR), SSDP_PORT));
        } catch (Exception e) {
            ds.close();
            throw e;
        }

        long deadline = System.currentTimeMillis() + 2800;
        byte[] buf = new byte[4096];
        // The loop ends at the deadline, on stop(), or when a newer run begins. Timeouts and
        // malformed packets are swallowed, so a quiet network simply waits out the deadline.
        while (scanning.get() && runs.get() == run && System.currentTimeMillis() < deadline) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ds.receive(p);
                String resp = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String location = header(resp, "LOCATION");
                if (location == null || location.isEmpty()) continue;
                // Each location is fetched on its own task so that slow HTTP never stalls the
                // receive loop. Repeated responses are fetched again but deduplicated by id.
                executor.execute(() -> fetchDevice(location, listener));
            } catch (Exception ignored) {
            }
        }
        try {
            ds.close();
        } catch (Exception ignored) {
        }
        // Clears the field only if it still holds this socket, so a newer search's socket stays
        // reachable by stop().
        if (socket == ds) socket = null;
    }

    /**
     * A non-2xx status, an unparseable document or a missing AVTransport service drops the device;
     * only exceptions are logged.
     */
    private void fetchDevice(String location, Listener listener) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                conn.disconnect();
                return;
            }
            DlnaDevice parsed;
            try (InputStream is = conn.getInputStream()) {
                parsed = parseDeviceXml(location, is);
            } finally {
                conn.disconnect();
            }
            if (parsed == null || parsed.avTransportControlUrl == null) return;
            boolean added;
            // The check and the insert happen under one monitor, so two concurrent fetches of the
            // same device report it once.
            synchronized (DlnaScanner.this) {
                if (devices.containsKey(parsed.id)) {
                    added = false;
                } else {
                    devices.put(parsed.id, parsed);
                    added = true;
                }
            }
            if (added && listener != null) {
                listener.onDevice(parsed);
            }
        } catch (Exception e) {
            Log.w(TAG, "device parse fail " + location + ": " + e.getMessage());
        }
    }

    /**
     * Matches tag names case-insensitively with namespaces off. friendlyName, manufacturer and
     * modelName keep the last value seen, while UDN keeps the first in document order.
     */
    private DlnaDevice parseDeviceXml(String location, InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, "UTF-8");
        // Keeps only the scheme and host:port of the location, dropping the path. This is used
        // when the description has no URLBase.
        String base = location.replaceAll("(?i)(https?://[^/]+).*", "$1");
        String name = null;
        String manufacturer = null;
        String model = null;
        String urlBase = null;
        String udn = null;
        boolean inService = false;
        String serviceType = null;
        String controlUrl = null;
        String avControl = null;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("friendlyName".equalsIgnoreCase(tag)) {
                    name = parser.nextText();
                } else if ("manufacturer".equalsIgnoreCase(tag)) {
                    manufacturer = parser.nextText();
                } else if ("modelName".equalsIgnoreCase(tag)) {
                    model = parser.nextText();
                } else if ("UDN".equalsIgnoreCase(tag) && udn == null) {
                    udn = parser.nextText();
                } else if ("URLBase".equalsIgnoreCase(tag)) {
                    urlBase = parser.nextText();
                } else if ("service".equalsIgnoreCase(tag)) {
                    inService = true;
                    serviceType = null;
                    controlUrl = null;
                } else if (inService && "serviceType".equalsIgnoreCase(tag)) {
                    serviceType = parser.nextText();
                } else if (inService && "controlURL".equalsIgnoreCase(tag)) {
                    controlUrl = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && "service".equalsIgnoreCase(parser.getName())) {
                // If several AVTransport services appear, the last one wins. A URLBase is used
                // only if it was read before that service closed.
                if (serviceType != null
                        && serviceType.toLowerCase(Locale.US).contains("avtransport")
                        && controlUrl != null) {
                    String chosenBase = urlBase != null && !urlBase.isEmpty() ? urlBase : base;
                    avControl = resolveUrl(chosenBase, controlUrl);
                }
                inService = false;
            }
            event = parser.next();
        }

        if (avControl == null) return null;
        String id = udn != null ? udn : location;
        // Falls back from the trimmed friendlyName to modelName, then to the literal "TV DLNA".
        String displayName = name != null && !name.trim().isEmpty() ? name.trim() : (model != null ? model : "TV DLNA");
        String hostStr = "";
        try {
            hostStr = new URL(location).getHost();
        } catch (Exception ignored) {
        }
        return new DlnaDevice(id, displayName, manufacturer, model, location, avControl, hostStr);
    }

    /**
     * An absolute http(s) path is returned unchanged. Otherwise exactly one slash joins the two
     * parts: a base ending in "/" plus "ctl" gives the base without its trailing slash followed by
     * "/ctl". A null base yields just "/ctl".
     */
    private static String resolveUrl(String base, String path) {
        if (path == null) return null;
        String p = path.trim();
        if (p.startsWith("http://") || p.startsWith("https://")) return p;
        String b = base == null ? "" : base.trim();
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (!p.startsWith("/")) p = "/" + p;
        return b + p;
    }

    /**
     * Finds the first line whose name matches case-insensitively and returns its trimmed value.
     * Lines without a colon, such as the status line, and lines starting with a colon are skipped.
     */
    private static String header(String block, String name) {
        String[] lines = block.split("\r\n");
        for (String line : lines) {
            int idx = line.indexOf(':');
            if (idx <= 0) continue;
            if (line.substring(0, idx).trim().equalsIgnoreCase(name)) {
                return line.substring(idx + 1).trim();
            }
        }
        return null;
    }

    /**
     * Android filters incoming multicast unless a multicast lock is held. A failure here is only
     * logged, so the scan proceeds without the lock.
     */
    private void acquireMulticast() {
        try {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            multicastLock = wm.createMulticastLock("zendavex-dlna");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        } catch (Exception e) {
            Log.w(TAG, "multicast lock failed", e);
        }
    }

    /**
     * Called from both stop() and a worker's finally block. Nulling the field turns a second call
     * into a no-op instead of an extra release of the reference-counted lock.
     */
    private synchronized void releaseMulticast() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Exception ignored) {
        }
        multicastLock = null;
    }
}
