package com.estimote.sdk.eddystone;

/** Stand-in for the Estimote SDK's Eddystone sighting: the fields the app reads. */
public class Eddystone {
    public final String macAddress;
    public final int calibratedTxPower;
    public final int rssi;
    public final String namespace;
    public final String instance;
    public final String url;
    public final long telemetryLastSeenMillis;
    public final String telemetry;
    public final String eid;

    public Eddystone(String macAddress, int calibratedTxPower, int rssi, String namespace, String instance,
                     String url, long telemetryLastSeenMillis, String telemetry, String eid) {
        this.macAddress = macAddress;
        this.calibratedTxPower = calibratedTxPower;
        this.rssi = rssi;
        this.namespace = namespace;
        this.instance = instance;
        this.url = url;
        this.telemetryLastSeenMillis = telemetryLastSeenMillis;
        this.telemetry = telemetry;
        this.eid = eid;
    }
}
