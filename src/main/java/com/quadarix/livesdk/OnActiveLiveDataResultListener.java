package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.List;

/**
 * Listener for the active live data of the API key.
 */
public interface OnActiveLiveDataResultListener {
    /**
     * Called with the active domain types, or an error.
     * @param domainTypes the domain types with live data, or null on error
     * @param error       the error, or null on success
     */
    void onResult( List<String> domainTypes, MIError error );
}
