package com.quadarix.livesdk;

/**
 * Listener for confirmed topic unsubscriptions.
 */
public interface OnTopicUnsubscribedListener {
    /**
     * Called when a topic has been unsubscribed.
     * @param topic the unsubscribed topic
     */
    void onTopicUnsubscribed( LiveTopicCriteria topic );
}
