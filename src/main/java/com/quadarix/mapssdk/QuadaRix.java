/*
 * Holds process-wide static settings of the maps SDK: whether initialize ran, the API key it got
 * and the location source the map reads. Every method reads or writes these static fields
 * directly, so a later initialize or setQuadaRixLocationSource replaces the earlier value for all
 * callers.
 */
package com.quadarix.mapssdk;

import android.content.Context;

/**
 * Entry point of the maps SDK: holds the API key the app was initialized with and the location
 * source the map reads.
 */
public class QuadaRix {
    private static boolean initialized;
    private static String apiKey;
    private static MPLocationSource locationSource;

    private QuadaRix() { }

    /**
     * Initializes the SDK.
     * @param context a context of the app
     * @param apiKey  the API key of the app
     */
    public static void initialize( Context context, String apiKey ) {
        // A null key still marks the SDK initialized, so isInitialized says nothing about whether
        // a key is present.
        initialized = true;
        QuadaRix.apiKey = apiKey;
    }

    /**
     * Tells if {@link #initialize(Context, String)} has been called.
     * @return true once initialized.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Gets the API key given to {@link #initialize(Context, String)}.
     * @return the API key, or null before initialize.
     */
    public static String getAPIKey() {
        return apiKey;
    }

    /**
     * Gets the location source the map reads.
     * @return the location source, or null if none is set.
     */
    public static MPLocationSource getQuadaRixLocationSource() {
        return locationSource;
    }

    /**
     * Sets the location source the map reads.
     * @param source the location source
     */
    public static void setQuadaRixLocationSource( MPLocationSource source ) {
        locationSource = source;
    }
}
