package com.quadarix.livesdk;

/**
 * Listener for live updates of subscribed topics.
 */
public interface OnReceivedLiveUpdateListener {
    /**
     * Called with each live update delivered.
     * @param topic  the concrete topic of the update
     * @param update the update
     */
    void onLiveUpdateReceived( LiveTopic topic, LiveUpdate update );
}
