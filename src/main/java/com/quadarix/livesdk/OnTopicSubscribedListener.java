package com.quadarix.livesdk;

/**
 * Listener for confirmed topic subscriptions.
 */
public interface OnTopicSubscribedListener {
    /**
     * Called when a topic has been subscribed.
     * @param topic the subscribed topic
     */
    void onTopicSubscribed( LiveTopicCriteria topic );
}
