// Stand-in for AltBeacon's region (Bluetooth beacon device, absent here): a null identifier matches any.
package org.altbeacon.beacon;

public class Region {

    final String uniqueId;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        // A null uniqueId is kept here, unlike AltBeacon, which throws.
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    boolean matchesBeacon(Beacon beacon) {
        return matches(id1, beacon.getId1()) && matches(id2, beacon.getId2()) && matches(id3, beacon.getId3());
    }

    private static boolean matches(Identifier wanted, Identifier seen) {
        return wanted == null || wanted.equals(seen);
    }
}
