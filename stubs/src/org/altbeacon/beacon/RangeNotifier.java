// Stand-in for AltBeacon's ranging listener (Bluetooth beacon device, absent here).
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {

    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
