/*
 * Groups permission names as string constants so code can use them without repeating the literals.
 */
package com.quaratra.group;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quaratra.group.group.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.quaratra.group.permission.MAPS_RECEIVE";
    }
}
