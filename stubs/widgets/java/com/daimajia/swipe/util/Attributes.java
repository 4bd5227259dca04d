/*
 * Stand-in for com.daimajia.swipe's util.Attributes (AndroidSwipeLayout 1.2.0), which no registry
 * here serves: only the members this app calls.
 */
package com.daimajia.swipe.util;

/**
 * Options of the swipe item manager.
 */
public final class Attributes {

    /**
     * Single keeps at most one row open (opening one closes the others); Multiple lets any
     * number of rows stay open.
     */
    public enum Mode {
        Single, Multiple
    }

    private Attributes() {
    }
}
