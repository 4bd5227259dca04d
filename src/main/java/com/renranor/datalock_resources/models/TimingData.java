package com.renranor.datalock_resources.models;

/**
 * One row of the inactivity auto-lock list: the text shown, the timeout value sent to the drive,
 * and whether the row is the selected one.
 */
public class TimingData {

    private String timeString;
    private int timeNumber;
    private boolean selected;

    public String getTimeString() {
        return timeString;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    public int getTimeNumber() {
        return timeNumber;
    }

    public void setTimeNumber(int timeNumber) {
        this.timeNumber = timeNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
