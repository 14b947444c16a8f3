package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.List;

/**
 * Listener for the result of a topic state request.
 */
public interface LiveStateResultListener {
    /**
     * Called with the current state of the requested topics, or an error.
     * @param lives the newest update of each matching topic, or null on error
     * @param error the error, or null on success
     */
    void onResult( List<LiveUpdate> lives, MIError error );
}
