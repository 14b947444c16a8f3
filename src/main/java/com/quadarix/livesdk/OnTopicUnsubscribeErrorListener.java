package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Listener for failed topic unsubscriptions.
 */
public interface OnTopicUnsubscribeErrorListener {
    /**
     * Called when unsubscribing a topic failed.
     * @param error what failed
     * @param topic the topic
     */
    void onTopicUnsubscribeError( MIError error, LiveTopicCriteria topic );
}
