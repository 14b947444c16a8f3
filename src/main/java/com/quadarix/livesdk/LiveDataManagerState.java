/*
 * The four connection states the manager reports, named like those of SubscriptionClientState.
 */
package com.quadarix.livesdk;

/**
 * The connection state of the {@link LiveDataManager}.
 */
public enum LiveDataManagerState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
