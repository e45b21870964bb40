package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.sdk.eddystone.Eddystone;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Estimote SDK's BeaconManager (no registry here serves the SDK), with only the
 * members the app calls. There is no beacon radio here: sightings come in through
 * {@link #sight(List)}, called only by tests and tries, and reach every manager that is scanning.
 */
public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface EddystoneListener {
        void onEddystonesFound(List<Eddystone> eddystones);
    }

    private static final List<BeaconManager> scanning = new ArrayList<>();
    private static int scans;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EddystoneListener eddystoneListener;
    private String scanId;

    public BeaconManager(Context context) {
    }

    public void setEddystoneListener(EddystoneListener listener) {
        eddystoneListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        callback.onServiceReady();
    }

    public String startEddystoneScanning() {
        scanId = "eddystone-scan-" + (++scans);
        if (!scanning.contains(this)) {
            scanning.add(this);
        }
        return scanId;
    }

    public void stopEddystoneScanning(String id) {
        if (id != null && id.equals(scanId)) {
            scanId = null;
            scanning.remove(this);
        }
    }

    public void disconnect() {
        stopEddystoneScanning(scanId);
    }

    /** The radio: hands one batch of sightings to every scanning manager's listener on the main thread. */
    public static void sight(final List<Eddystone> eddystones) {
        for (final BeaconManager manager : new ArrayList<>(scanning)) {
            manager.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (manager.scanId != null && manager.eddystoneListener != null) {
                        manager.eddystoneListener.onEddystonesFound(eddystones);
                    }
                }
            });
        }
    }
}
