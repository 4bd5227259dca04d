package com.renranor.datalock_resources.models;

/**
 * A paired wearable. The app only declares lists of this type and stores nothing in them.
 */
public class WearableDevice {
}
