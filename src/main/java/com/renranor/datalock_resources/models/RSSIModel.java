package com.renranor.datalock_resources.models;

/**
 * RSSI bookkeeping for one connected device. lasrRssi is the last RSSI reading; sameRssiCount
 * counts how many readings in a row equalled it.
 */
public class RSSIModel {

    private int lasrRssi;
    private int sameRssiCount;

    public RSSIModel(int lasrRssi, int sameRssiCount) {
        this.lasrRssi = lasrRssi;
        this.sameRssiCount = sameRssiCount;
    }

    public int getLasrRssi() {
        return lasrRssi;
    }

    public void setLasrRssi(int lasrRssi) {
        this.lasrRssi = lasrRssi;
    }

    public int getSameRssiCount() {
        return sameRssiCount;
    }

    public void setSameRssiCount(int sameRssiCount) {
        this.sameRssiCount = sameRssiCount;
    }
}
