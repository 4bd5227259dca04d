package com.renranor.datalock_resources.models;

/**
 * RSSI bookkeeping for one connected device. lasrRssi is the last RSSI reading; currentRssi counts
 * how many readings in a row equalled it.
 */
public class RSSIModel {

    private int lasrRssi;
    private int currentRssi;

    public RSSIModel(int lasrRssi, int currentRssi) {
        this.lasrRssi = lasrRssi;
        this.currentRssi = currentRssi;
    }

    public int getLasrRssi() {
        return lasrRssi;
    }

    public void setLasrRssi(int lasrRssi) {
        this.lasrRssi = lasrRssi;
    }

    public int getCurrentRssi() {
        return currentRssi;
    }

    public void setCurrentRssi(int currentRssi) {
        this.currentRssi = currentRssi;
    }
}
