package com.zendavex.mobile.dlna;

/** TV DLNA (MediaRenderer) descoberta via SSDP. */
public class DlnaDevice {
    /**
     * UDN from the description, or the LOCATION URL when there is none; DlnaScanner reports each
     * id only once.
     */
    public final String id;
    public final String name;
    public final String manufacturer;
    public final String model;
    /** URL do XML de descrição do device (LOCATION). */
    public final String location;
    /** controlURL absoluto do serviço AVTransport. */
    public final String avTransportControlUrl;
    public final String host;

    /**
     * Null manufacturer, model and host become empty strings; the other fields are stored as
     * given.
     */
    public DlnaDevice(
            String id,
            String name,
            String manufacturer,
            String model,
            String location,
            String avTransportControlUrl,
            String host) {
        this.id = id;
        this.name = name;
        this.manufacturer = manufacturer != null ? manufacturer : "";
        this.model = model != null ? model : "";
        this.location = location;
        this.avTransportControlUrl = avTransportControlUrl;
        this.host = host != null ? host : "";
    }
}
