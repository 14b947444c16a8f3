/*
 * Static helpers that build a LiveTopic from an update's topic string and match concrete topics
 * against subscription criteria level by level.
 */
package com.quadarix.livesdk;

import android.text.TextUtils;

/**
 * Helpers for topics and criteria.
 */
class LiveTopicUtils {
    private LiveTopicUtils() { }

    /**
     * Gets the concrete topic of an update.
     * @param update the update
     * @return the {@link LiveTopic} of the update's topic string.
     */
    static LiveTopic generateLiveUpdateTopicFromLiveUpdate( LiveUpdate update ) {
        return new LiveTopic( update.getTopic() );
    }

    /**
     * Tells if a topic part is the multi-level wildcard.
     * @param part the topic part
     * @return true when the part is "#".
     */
    static boolean topicPartIsMultiLevelWildCard( String part ) {
        return "#".equals( part );
    }

    /**
     * Tells if a topic matches a criteria: every criteria part that is neither null nor "+"
     * must equal the topic's part at the same level.
     * @param criteria the criteria
     * @param topic    the topic
     * @return true when matching.
     */
    static boolean isMatchingCriteria( LiveTopicCriteria criteria, LiveTopic topic ) {
        String[] wanted = parts( criteria );
        String[] actual = parts( topic );
        for ( int i = 0; i < wanted.length; i++ ) {
            // Levels compare in the order dataset, venue, building, floor, room, location, domain
            // type. A null or + criteria level matches anything, and TextUtils.equals treats two
            // nulls as equal. Example: criteria levels ds, +, 3 with the rest null match topic
            // ds/1/3/UK/_/loc1/occupancy: level 0 by equality, level 1 by +, level 2 by equality,
            // and the rest by null.
            if ( wanted[i] != null && !"+".equals( wanted[i] ) && !TextUtils.equals( wanted[i], actual[i] ) ) {
                return false;
            }
        }
        return true;
    }

    private static String[] parts( LiveTopic topic ) {
        return new String[] { topic.getDataset(), topic.getVenue(), topic.getBuilding(), topic.getFloor(),
                topic.getRoom(), topic.getLocation(), topic.getDomainType() };
    }
}
