package com.quadarix.livesdk;

/**
 * A connection to the broker that delivers live updates of subscribed topics to its
 * {@link SubscriptionClientListener}.
 */
public interface SubscriptionClient {
    /**
     * Sets the listener that receives what the client reports.
     * @param listener the listener
     */
    void setSubscriptionListener( SubscriptionClientListener listener );

    /**
     * Gets the listener that receives what the client reports.
     * @return the listener, or null.
     */
    SubscriptionClientListener getSubscriptionListener();

    /**
     * Tells if the client has been created by a first connect.
     * @return true once a connect has created the client.
     */
    boolean hasClient();

    /**
     * Tells if the client is connected to the broker.
     * @return true while connected.
     */
    boolean isConnected();

    /**
     * Connects to the broker and waits for the connection.
     * @param forceReset true to start a clean session, dropping earlier subscriptions
     * @throws Exception when the connection fails
     */
    void connect( boolean forceReset ) throws Exception;

    /**
     * Disconnects from the broker.
     * @throws Exception when the disconnect fails
     */
    void disconnect() throws Exception;

    /**
     * Subscribes a topic; the listener hears the outcome.
     * @param topic the topic
     * @throws Exception when the subscribe cannot be sent
     */
    void subscribeTopic( LiveTopicCriteria topic ) throws Exception;

    /**
     * Unsubscribes a topic; the listener hears the outcome.
     * @param topic the topic
     * @throws Exception when the unsubscribe cannot be sent
     */
    void unsubscribeTopic( LiveTopicCriteria topic ) throws Exception;
}
