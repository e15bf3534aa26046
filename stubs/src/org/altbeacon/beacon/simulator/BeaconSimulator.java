// Stand-in for the beacons a device would hear (Bluetooth beacon device, absent here).
// The host's part (a test or the start example) gives BeaconManager one; each scan reports its beacons.
package org.altbeacon.beacon.simulator;

import org.altbeacon.beacon.Beacon;

import java.util.List;

public interface BeaconSimulator {

    List<Beacon> getBeacons();
}
