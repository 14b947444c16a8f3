package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Receives what a {@link SubscriptionClient} reports.
 */
public interface SubscriptionClientListener {
    /**
     * Called when the broker confirmed a subscription.
     * @param topic the subscribed topic
     */
    void onTopicSubscribed( LiveTopicCriteria topic );

    /**
     * Called when a subscription failed or was refused.
     * @param error what failed
     * @param topic the topic
     */
    void onTopicSubscribeError( MIError error, LiveTopicCriteria topic );

    /**
     * Called when the broker confirmed an unsubscription.
     * @param topic the unsubscribed topic
     */
    void onTopicUnsubscribed( LiveTopicCriteria topic );

    /**
     * Called when an unsubscription failed.
     * @param error what failed
     * @param topic the topic
     */
    void onTopicUnsubscribeError( MIError error, LiveTopicCriteria topic );

    /**
     * Called when the connection state of the client changes.
     * @param state the new state
     */
    void onSubscriptionClientStateChanged( SubscriptionClientState state );

    /**
     * Called when the client meets an error, such as a lost connection.
     * @param error the error
     */
    void onError( MIError error );

    /**
     * Called with each live update received.
     * @param topic  the concrete topic of the update
     * @param update the update
     */
    void onLiveUpdateReceived( LiveTopic topic, LiveUpdate update );
}
