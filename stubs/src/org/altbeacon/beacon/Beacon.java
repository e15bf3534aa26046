// Stand-in for AltBeacon's beacon (Bluetooth beacon device, absent here): its three identifiers.
package org.altbeacon.beacon;

public class Beacon {

    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    /**
     * Holds only identifiers; AltBeacon's beacon also carries RSSI and distance.
     */
    public Beacon(Identifier id1, Identifier id2, Identifier id3) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }
}
