/*
 * Keeps one process-wide developer-mode flag behind a static getter and setter, and forwards
 * information messages to Android's Log.i; LogI passes every message through without reading the
 * flag.
 */
package com.quadarix.mapssdk;

import android.util.Log;

/**
 * Debug logging, written only when developer mode is on.
 */
public class dbglog {
    private static boolean developerMode;

    /**
     * Private, so the class is used only through its static members.
     */
    private dbglog() { }

    /**
     * Tells if developer mode is on.
     * @return true when developer mode is on.
     */
    public static boolean isDeveloperMode() {
        return developerMode;
    }

    /**
     * Turns developer mode on or off.
     * @param enabled true to turn it on
     */
    public static void setDeveloperMode( boolean enabled ) {
        developerMode = enabled;
    }

    /**
     * Logs an information message.
     * @param tag the log tag
     * @param msg the message
     */
    public static void LogI( String tag, String msg ) {
        Log.i( tag, msg );
    }
}
