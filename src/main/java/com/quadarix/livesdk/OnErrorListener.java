package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Listener for errors of the {@link LiveDataManager}.
 */
public interface OnErrorListener {
    /**
     * Called when an error occurs.
     * @param error the error
     */
    void onError( MIError error );
}
