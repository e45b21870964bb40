package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.sdk.eddystone.Eddystone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Estimote SDK's BeaconManager (no registry here serves the SDK), with only the
 * members the app calls. There is no beacon radio here: sightings come in through
 * {@link #sight(List)}, called only by tests and tries, and reach every manager that is scanning.
 * Each start begins a scan of its own, which runs until its id is stopped.
 */
public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface EddystoneListener {
        void onEddystonesFound(List<Eddystone> eddystones);
    }

    private static final Map<String, BeaconManager> scanning = new LinkedHashMap<>();
    private static int scans;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EddystoneListener eddystoneListener;

    public BeaconManager(Context context) {
    }

    public void setEddystoneListener(EddystoneListener listener) {
        eddystoneListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        // The callback runs at once, inside connect, here; the Estimote SDK calls it later, once
        // its scanning service is bound.
        callback.onServiceReady();
    }

    public String startEddystoneScanning() {
        String scanId = "eddystone-scan-" + (++scans);
        scanning.put(scanId, this);
        return scanId;
    }

    public void stopEddystoneScanning(String scanId) {
        scanning.remove(scanId, this);
    }

    public void disconnect() {
        scanning.values().removeIf(manager -> manager == this);
    }

    /** The radio: hands one batch of sightings to the listener of each running scan on the main thread. */
    public static void sight(final List<Eddystone> eddystones) {
        for (final String scanId : new ArrayList<>(scanning.keySet())) {
            final BeaconManager manager = scanning.get(scanId);
            manager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanning.containsKey(scanId) && manager.eddystoneListener != null) {
                        manager.eddystoneListener.onEddystonesFound(eddystones);
                    }
                }
            });
        }
    }
}
