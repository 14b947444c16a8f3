/*
 * Keeps the newest LiveUpdate per topic string for the map. applyLiveUpdates writes and
 * getLiveUpdates reads under the same object lock, so the two can be called from different
 * threads; the getter hands out a fresh list each time.
 */
package com.quadarix.livesdk;

import com.quadarix.mapssdk.MPLocationSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The location source that shows live data on the map: it keeps the newest {@link LiveUpdate} of
 * each topic that the {@link LiveDataManager} applies. Set it with
 * {@code QuadaRix.setQuadaRixLocationSource} for the manager to feed it.
 */
public class MPQuadaRixLiveLocationSource implements MPLocationSource {
    private final Map<String, LiveUpdate> liveUpdates = new LinkedHashMap<>();

    /**
     * Applies updates, keeping the newest per topic.
     * @param updates the updates
     */
    synchronized void applyLiveUpdates( List<LiveUpdate> updates ) {
        for ( LiveUpdate update : updates ) {
            LiveUpdate current = this.liveUpdates.get( update.getTopic() );
            // The <= test lets an equal timestamp replace the stored update. With a stored update
            // at 100, one at 100 replaces it and one at 99 is dropped. A replaced topic keeps its
            // first insertion position in the LinkedHashMap.
            if ( current == null || current.getLastModifiedTimestamp() <= update.getLastModifiedTimestamp() ) {
                this.liveUpdates.put( update.getTopic(), update );
            }
        }
    }

    /**
     * Gets the newest update of each topic applied so far.
     * @return the updates.
     */
    public synchronized List<LiveUpdate> getLiveUpdates() {
        return new ArrayList<>( this.liveUpdates.values() );
    }
}
