package com.quadarix.livesdk;

/**
 * Listener for changes of the {@link LiveDataManager}'s connection state.
 */
public interface OnLiveDataManagerStateChangedListener {
    /**
     * Called when the connection state changes.
     * @param state the new state
     */
    void onLiveDataManagerStateChanged( LiveDataManagerState state );
}
