package com.renranor.datalock_resources.utils;

import java.util.UUID;

/**
 * UUIDs compared against characteristics in the service's broadcast code.
 */
public class BroadcastConstants {

    /**
     * The standard Heart Rate Measurement characteristic (0x2A37). The drive does not expose it.
     */
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    private BroadcastConstants() {
    }
}
