/*
 * The constructor starts the HTTP server first so that LOCATION is known before the SSDP responder
 * thread starts replying, and close stops both.
 */
package com.zendavex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a DLNA TV (a MediaRenderer), a device that can't be had here; for the tests only.
 * It joins the SSDP group 239.255.255.250:1900 on loopback, answers every M-SEARCH with a unicast
 * reply whose LOCATION points at its own HTTP server on 127.0.0.1, and serves the device
 * description given to it there. Run it only in the tests' private network namespace
 * (scripts/test.sh), where loopback is the only network.
 */
public final class StandInTv implements Closeable {

    private final HttpServer http;
    private final MulticastSocket ssdp;
    public final String location;

    public StandInTv(String description) throws Exception {
        byte[] body = description.getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/description.xml", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        location = "http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml";

        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(1900));
        ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900),
            NetworkInterface.getByName("lo"));
        Thread responder = new Thread(this::answerSearches, "stand-in-tv");
        responder.setDaemon(true);
        responder.start();
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("M-SEARCH")) {
                    continue;
                }
                // It echoes whatever ST was asked (ssdp:all if none), so it matches every search;
                // a UPnP device answers only for its own types and gives its own UDN in the USN.
                String st = "ssdp:all";
                for (String line : text.split("\r\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                        st = line.substring(3).trim();
                    }
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\n"
                    + "CACHE-CONTROL: max-age=1800\r\n"
                    + "ST: " + st + "\r\n"
                    + "USN: stand-in-tv::" + st + "\r\n"
                    + "Location: " + location + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (Exception e) {
                // Closed, or a bad datagram: the loop ends or goes on listening.
            }
        }
    }

    /** A MediaRenderer description; a null argument leaves its element out. */
    public static String description(String urlBase, String udn, String name, String model,
            String serviceType, String controlUrl) {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + element("URLBase", urlBase)
            + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
            + element("friendlyName", name) + "<manufacturer>Stand-in</manufacturer>" + element("modelName", model)
            + element("UDN", udn)
            + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
            + "<controlURL>/rc</controlURL></service>"
            + "<service><serviceType>" + serviceType + "</serviceType><controlURL>" + controlUrl + "</controlURL>"
            + "</service></serviceList></device></root>";
    }

    private static String element(String tag, String value) {
        return value == null ? "" : "<" + tag + ">" + value + "</" + tag + ">";
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }
}
