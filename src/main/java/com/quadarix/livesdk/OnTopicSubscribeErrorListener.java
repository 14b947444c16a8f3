package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Listener for failed topic subscriptions.
 */
public interface OnTopicSubscribeErrorListener {
    /**
     * Called when subscribing a topic failed.
     * @param error what failed
     * @param topic the topic
     */
    void onTopicSubscribeError( MIError error, LiveTopicCriteria topic );
}
