/*
 * Checks how LiveTopicCriteria builds its topic string from the builder, and how LiveTopic
 * matches, equals and hashes against criteria and other topics.
 */
package com.quadarix.livesdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith( RobolectricTestRunner.class )
public class LiveTopicCriteriaTest {

    @Test
    public void builderGivesNormalisedTopicString() {
        // Every level set gives the seven parts joined by slashes, in builder order.
        assertEquals( "ds/1/3/UK/r2/loc1/occupancy", LiveTopicCriteria.getBuilder( "ds" ).setVenueId( "1" ).setBuildingId( "3" )
                .setFloorId( "UK" ).setRoomId( "r2" ).setLocationId( "loc1" ).setDomainType( "occupancy" ).build().topicString() );
        assertEquals( "ds/#", LiveTopicCriteria.getBuilder( "ds" ).setMultiLevelWildcard().build().topicString() );

        // A trailing run of "any" levels collapses into the multi-level wildcard; an inner one stays.
        LiveTopicCriteria trailing = LiveTopicCriteria.getBuilder( "ds" ).setVenueId( "1" ).anyBuilding().anyFloor()
                .anyRoom().anyLocation().anyDomainType().build();
        // Five trailing any levels become one #, so venue 1 is kept and the rest fold away.
        assertEquals( "ds/1/#", trailing.topicString() );
        assertTrue( trailing.isMultiLevelWildcard() );
        // Levels folded into the wildcard read back as null.
        assertNull( trailing.getBuilding() );
        // anyVenue sits before a set building, so it stays as + and only the levels after building
        // collapse.
        assertEquals( "ds/+/3/#", LiveTopicCriteria.getBuilder( "ds" ).anyVenue().setBuildingId( "3" ).anyFloor()
                .anyRoom().anyLocation().anyDomainType().build().topicString() );
    }

    @Test
    public void topicMatchesCriteriaAndEquality() {
        LiveTopic topic = new LiveTopic( "ds/1/3/UK/_/loc1/occupancy" );
        LiveTopicCriteria matching = LiveTopicCriteria.getBuilder( "ds" ).anyVenue().setBuildingId( "3" ).setMultiLevelWildcard().build();
        LiveTopicCriteria otherVenue = LiveTopicCriteria.getBuilder( "ds" ).setVenueId( "2" ).setMultiLevelWildcard().build();

        // Matching runs both ways: the + venue accepts 1, building 3 matches and # covers the
        // rest; venue 2 fails either way.
        assertTrue( topic.matchesCriteria( matching ) );
        assertTrue( matching.matchesCriteria( topic ) );
        assertFalse( topic.matchesCriteria( otherVenue ) );
        assertFalse( otherVenue.matchesCriteria( topic ) );

        // A topic equals a criteria it matches; a criteria only ever equals a criteria.
        assertTrue( topic.equals( matching ) );
        // Equality is not symmetric, so the order of an equals call changes its answer.
        assertFalse( matching.equals( topic ) );
        assertTrue( matching.equals( LiveTopicCriteria.getBuilder( "ds" ).anyVenue().setBuildingId( "3" ).setMultiLevelWildcard().build() ) );
        assertFalse( matching.equals( LiveTopicCriteria.getBuilder( "ds" ).anyVenue().setMultiLevelWildcard().build() ) );

        // Equal topics are one hash-map key, as the manager's buffer of newest updates needs.
        Map<LiveTopic, String> newest = new HashMap<>();
        newest.put( topic, "old" );
        newest.put( new LiveTopic( "ds/1/3/UK/_/loc1/occupancy" ), "new" );
        // Two separately built topics with one string collide on put, so the second value replaces
        // the first.
        assertEquals( 1, newest.size() );
        assertFalse( topic.equals( new LiveTopic( "ds/1/3/UK/_/loc2/occupancy" ) ) );
    }
}
