/*
 * Robolectric tests for DlnaScanner against StandInTv devices reached over loopback SSDP. Recorder
 * collects the devices a scan reports and releases a latch when the scan finishes. One test checks
 * which devices are kept and how they are keyed and resolved. The other checks that stop and
 * shutdown end a scan, that a new scan can start right after stop, and that every listener still
 * gets onFinished.
 */
package com.zendavex.mobile.dlna;

import static com.zendavex.stubs.StandInTv.description;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendavex.stubs.StandInTv;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs only in the private network namespace of scripts/test.sh, with stand-in TVs on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DlnaScannerTest {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    static class Recorder implements DlnaScanner.Listener {
        /**
         * Callbacks arrive on scanner threads while the test polls the size, so the list must
         * tolerate concurrent reads and writes.
         */
        final List<DlnaDevice> devices = new CopyOnWriteArrayList<>();
        /**
         * One count: await returns true once onFinished has run.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void onDevice(DlnaDevice device) {
            devices.add(device);
        }

        @Override
        public void onFinished() {
            finished.countDown();
        }

        @Override
        public void onError(String message) {
        }
    }

    @BeforeClass
    public static void onlyLoopback() throws Exception {
        // Fails before any SSDP is sent if a non-loopback interface is up, so multicast never
        // leaves the machine.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            assertTrue("SSDP must stay on this machine: run through scripts/test.sh",
                nif.isLoopback() || !nif.isUp());
        }
    }

    @Test
    public void findsEachRendererWithAnAvTransportOnce() throws Exception {
        // full has a UDN and a relative control URL; bare has a URLBase, no UDN, a blank name and
        // AVTransport:2; noTransport has only RenderingControl.
        try (StandInTv full = new StandInTv(description(null, "uuid:tv-1", "Living Room", "Model A",
                AV_TRANSPORT, "upnp/control/AVTransport1"));
             StandInTv bare = new StandInTv(description("http://127.0.0.1:9/base/", null, " ", "Model B",
                "urn:schemas-upnp-org:service:AVTransport:2", "/ctl"));
             StandInTv noTransport = new StandInTv(description(null, "uuid:tv-3", "Kitchen", "Model C",
                "urn:schemas-upnp-org:service:RenderingControl:1", "/rc2"))) {
            DlnaScanner scanner = new DlnaScanner(RuntimeEnvironment.getApplication());
            Recorder scan = new Recorder();
            scanner.start(scan);
            assertTrue(scanner.isScanning());
            Recorder second = new Recorder();
            // A start while a scan is running finishes the new listener at once and reports no
            // devices to it.
            scanner.start(second);
            assertTrue(second.finished.await(1, TimeUnit.SECONDS));

            assertTrue(scan.finished.await(30, TimeUnit.SECONDS));
            // Devices may still be coming in after onFinished, so this waits up to 10 s for two of
            // them and then 500 ms more, long enough for a duplicate reply to show up as a third.
            long deadline = System.currentTimeMillis() + 10_000;
            while (scan.devices.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            Thread.sleep(500);
            assertEquals(2, scan.devices.size());
            assertEquals(2, scanner.getDevices().size());
            assertTrue(second.devices.isEmpty());
            assertFalse(scanner.isScanning());

            DlnaDevice tv = scanner.getDevice("uuid:tv-1");
            assertEquals("Living Room", tv.name);
            assertEquals("Stand-in", tv.manufacturer);
            assertEquals("Model A", tv.model);
            assertEquals("127.0.0.1", tv.host);
            assertEquals(full.location.replace("description.xml", "upnp/control/AVTransport1"),
                tv.avTransportControlUrl);

            // With no UDN the device is keyed by its LOCATION URL.
            DlnaDevice other = scanner.getDevice(bare.location);
            // A blank friendlyName falls back to the model name.
            assertEquals("Model B", other.name);
            assertEquals("http://127.0.0.1:9/base/ctl", other.avTransportControlUrl);
            assertNull(scanner.getDevice("uuid:tv-3"));
            // A device with no AVTransport service is kept under neither key.
            assertNull(scanner.getDevice(noTransport.location));
            scanner.shutdown();
        }
    }

    @Test
    public void stopEndsAScanEarlyAndShutdownStopsIt() throws Exception {
        DlnaScanner scanner = new DlnaScanner(RuntimeEnvironment.getApplication());
        Recorder scan = new Recorder();
        scanner.start(scan);
        // Gives the scan time to start before it is stopped.
        Thread.sleep(300);
        scanner.stop();
        assertFalse(scanner.isScanning());
        Recorder next = new Recorder();
        scanner.start(next);
        // The stopped scan's listener is still finished, even though a new scan has started in the
        // meantime.
        assertTrue(scan.finished.await(2, TimeUnit.SECONDS));
        Thread.sleep(300);
        // The new scan keeps running, so stopping the first scan did not carry over to it.
        assertTrue(scanner.isScanning());
        scanner.shutdown();
        assertFalse(scanner.isScanning());
        // shutdown ends the running scan and still calls its onFinished.
        assertTrue(next.finished.await(2, TimeUnit.SECONDS));
    }
}
