// Stand-in for AltBeacon's BeaconManager (Bluetooth beacon device, absent here).
// Binding connects the consumer on the main thread; while bound, each scan cycle on the main thread hands the
// notifier an ArrayList of the simulator's beacons in each ranged region. No simulator: nothing is in range.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.altbeacon.beacon.simulator.BeaconSimulator;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    /** Foreground scan cycle, and the longer background one, in milliseconds. */
    static final long FOREGROUND_SCAN_PERIOD = 1100;
    static final long BACKGROUND_SCAN_PERIOD = 310000;

    private static BeaconManager instance;
    private static BeaconSimulator beaconSimulator;

    private final List<BeaconConsumer> consumers = new ArrayList<BeaconConsumer>();
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private RangeNotifier rangeNotifier;
    private boolean backgroundMode;
    private Handler handler;

    private final Runnable scanCycle = new Runnable() {
        @Override
        public void run() {
            if (consumers.isEmpty() || rangedRegions.isEmpty()) {
                return;
            }
            List<Beacon> inRange = beaconSimulator == null ? new ArrayList<Beacon>() : beaconSimulator.getBeacons();
            for (Region region : new ArrayList<Region>(rangedRegions)) {
                ArrayList<Beacon> beacons = new ArrayList<Beacon>();
                for (Beacon beacon : inRange) {
                    if (region.matchesBeacon(beacon)) {
                        beacons.add(beacon);
                    }
                }
                if (rangeNotifier != null) {
                    rangeNotifier.didRangeBeaconsInRegion(beacons, region);
                }
            }
            scheduleScan(backgroundMode ? BACKGROUND_SCAN_PERIOD : FOREGROUND_SCAN_PERIOD);
        }
    };

    private BeaconManager() {
    }

    /** The context is not touched, so this works from an activity that is still being built. */
    public static BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public static void setBeaconSimulator(BeaconSimulator simulator) {
        beaconSimulator = simulator;
    }

    public void bind(final BeaconConsumer consumer) {
        if (consumers.contains(consumer)) {
            return;
        }
        consumers.add(consumer);
        // The consumer's onBeaconServiceConnect is posted to the main thread straight away,
        // whereas AltBeacon calls it only after its scanning service has connected.
        handler().post(new Runnable() {
            @Override
            public void run() {
                if (consumers.contains(consumer)) {
                    consumer.onBeaconServiceConnect();
                }
            }
        });
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
            handler().removeCallbacks(scanCycle);
        }
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (consumers.isEmpty()) {
            throw new RemoteException("The BeaconManager is not bound to the service");
        }
        for (Region ranged : new ArrayList<Region>(rangedRegions)) {
            if (ranged.uniqueId.equals(region.uniqueId)) {
                rangedRegions.remove(ranged);
            }
        }
        rangedRegions.add(region);
        scheduleScan(backgroundMode ? BACKGROUND_SCAN_PERIOD : FOREGROUND_SCAN_PERIOD);
    }

    private void scheduleScan(long delay) {
        handler().removeCallbacks(scanCycle);
        handler().postDelayed(scanCycle, delay);
    }

    private Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
