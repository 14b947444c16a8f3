/*
 * The four connection states a SubscriptionClient posts to its listener.
 */
package com.quadarix.livesdk;

/**
 * The connection state of a {@link SubscriptionClient}.
 */
public enum SubscriptionClientState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
