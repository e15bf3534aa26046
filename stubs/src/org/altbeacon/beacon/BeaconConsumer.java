// Stand-in for AltBeacon's consumer interface (Bluetooth beacon device, absent here).
package org.altbeacon.beacon;

public interface BeaconConsumer {

    void onBeaconServiceConnect();
}
