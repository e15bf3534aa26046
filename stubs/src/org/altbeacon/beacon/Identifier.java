// Stand-in for AltBeacon's beacon identifier (Bluetooth beacon device, absent here): a run of bytes.
// toHexString is "0x" and lowercase hex; toString is decimal for a 2-byte id, a dashed UUID for 16 bytes.
package org.altbeacon.beacon;

import java.util.Arrays;

public class Identifier {

    private final byte[] value;

    private Identifier(byte[] value) {
        this.value = value;
    }

    /** Reads "0x" hex, a dashed UUID, or a decimal number from 0 to 65535. */
    public static Identifier parse(String text) {
        String hex;
        if (text.startsWith("0x")) {
            hex = text.substring(2);
        } else if (text.contains("-")) {
            hex = text.replace("-", "");
        } else {
            return fromInt(Integer.parseInt(text));
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Identifier(bytes);
    }

    public static Identifier fromInt(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException("Identifier must be between 0 and 65535");
        }
        return new Identifier(new byte[]{(byte) (value >> 8), (byte) value});
    }

    public String toHexString() {
        StringBuilder builder = new StringBuilder("0x");
        for (byte b : value) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        if (value.length == 2) {
            return String.valueOf(((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
        }
        String hex = toHexString().substring(2);
        if (value.length == 16) {
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                    + hex.substring(16, 20) + "-" + hex.substring(20);
        }
        return toHexString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
