package com.quadarix.livesdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *  To subscribe to a specified set of Live Data, they must
 *  be specified as part of a Live Topic. A Live Topic consist
 *  of 7 parts that together defines the set of relevant data.
 *  The 7 parts are:
 *<ul>
 *  <li>Dataset</li>
 *  <li>Venue</li>
 *  <li>Building</li>
 *  <li>Floor</li>
 *  <li>Room</li>
 *  <li>Location</li>
 *  <li>Domain Types</li>
 *</ul>
 *
 *  The {@code dataset} is a compulsory path parameter, while
 *  the remaining six are optional.
 *
 *  LiveTopicCriteria is used both as a definition of a subscription topic,
 *  and as matchable subscription criteria against a topic.
 *
 *  <pre class="prettyprint">
 *  {@code
 *
 *  // Subscribe to all Live Data related to the specified location.
 *  LiveTopicCriteria topic = LiveTopicCriteria.getBuilder("dataset")
 *      .setVenueId("1")
 *      .setBuildingId("3")
 *      .setFloorId("UK")
 *      .anyRoom()
 *      .setLocationId("exampleID")
 *      .anyDomainType()
 *      .build();
 *  }
 *  </pre>
 */
public class LiveTopicCriteria extends LiveTopic {

    /**
     * Set by a parsed multi-level wildcard part or by the builder; levels after it stay null.
     */
    private boolean multiLevelWildcard = false;

    LiveTopicCriteria() {
        super();
    }

    /**
     * Fields are filled by position as in LiveTopic, but parsing stops at the first multi-level
     * wildcard part. Example: "ds/1/#" gives dataset "ds", venue "1" and the flag set, with every
     * later field null.
     */
    LiveTopicCriteria( String topicString ) {
        String[] parts = TextUtils.split( topicString, "/" );
        int part = 0;
        for ( String p: parts ) {
            if ( LiveTopicUtils.topicPartIsMultiLevelWildCard( p ) ) {
                this.multiLevelWildcard = true;
                break;
            }

            switch ( part ) {
                case 0:
                    setDataset( p );
                    break;

                case 1:
                    setVenue( p );
                    break;

                case 2:
                    setBuilding( p );
                    break;

                case 3:
                    setFloor( p );
                    break;

                case 4:
                    setRoom( p );
                    break;

                case 5:
                    setLocation( p );
                    break;

                case 6:
                    setDomainType( p );
                    break;
            }
            part++;
        }
    }

    /**
     * Get a new TopicCriteria Builder
     * @param dataset the Dataset to match for.
     * @return the {@link BuilderVenue} to complete the builder with.
     */
    public static BuilderVenue getBuilder( String dataset ) {
        // The staged builder interfaces force the levels to be given in order, dataset first and
        // build last, and let setMultiLevelWildcard end the chain early.
        return new BuilderImpl( dataset );
    }

    /**
     * Verifies if this {@link LiveTopic} uses multi level wildcards.
     * @return {@code boolean} True when using multi level wildcards (/#), false otherwise.
     */
    public boolean isMultiLevelWildcard() {
        return this.multiLevelWildcard;
    }

    /**
     *  Gets this {@link LiveTopicCriteria} as a topic string. Empty parts are left out,
     *  a multi level wildcard appends "#", and trailing "+" parts are collapsed into "/#".
     *  @return {@link LiveTopicCriteria} as a topic string
     */
    @Override
    public String topicString() {
        // Null or empty parts are dropped rather than written as "_", so a gap before a set part
        // shifts that part left. The builder's fixed order leaves gaps only when an id is null or
        // empty, or after setMultiLevelWildcard.
        List<String> parts = new ArrayList<>( 8 );
        parts.add( this.getDataset() );
        if ( this.getVenue() != null && !TextUtils.isEmpty( this.getVenue() ) ) {
            parts.add( this.getVenue() );
        }
        if ( this.getBuilding() != null && !TextUtils.isEmpty( this.getBuilding() ) ) {
            parts.add( this.getBuilding() );
        }
        if ( this.getFloor() != null && !TextUtils.isEmpty( this.getFloor() ) ) {
            parts.add( this.getFloor() );
        }
        if ( this.getRoom() != null && !TextUtils.isEmpty( this.getRoom() ) ) {
            parts.add( this.getRoom() );
        }
        if ( this.getLocation() != null && !TextUtils.isEmpty( this.getLocation() ) ) {
            parts.add( this.getLocation() );
        }
        if ( this.getDomainType() != null && !TextUtils.isEmpty( this.getDomainType() ) ) {
            parts.add( this.getDomainType() );
        }
        // Appended after the set parts, so dataset "ds" and venue "1" with the flag become
        // "ds/1/#".
        if ( this.multiLevelWildcard ) {
            parts.add( "#" );
        }

        // Only a trailing run of "+" parts collapses. Examples: "ds/1/+/+/+/+/+" becomes "ds/1/#";
        // "ds/+/+/#" becomes "ds/#"; "ds/+/3/+/+/+/+" becomes "ds/+/3/#", keeping the inner "+". A
        // string with no "+" part before its end is unchanged.
        return TextUtils.join("/", parts ).replaceFirst( "(\\/\\+)+(\\/?#?)$", "/#" );
    }

    /**
     *  Verifies if a Live Topic matches with this {@link LiveTopicCriteria}. If
     *  any wildcard parts are non null/wildcards then the equivalent parts are
     *  cross-checked for equality, and if they differ; the match fails.
     *  @param topic {@link LiveTopic} for which to check a match
     *  @return A {@code Boolean} for if the topic matches.
     */
    public boolean matchesCriteria( LiveTopic topic ) {
        // Delegates with this as the criteria, the same call LiveTopic.matchesCriteria makes, so
        // both directions give the same answer.
        return LiveTopicUtils.isMatchingCriteria( this, topic );
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        // Fields are compared as text, so "+" only equals "+"; two criteria are equal only when
        // their wildcards sit at the same levels. A plain LiveTopic never equals a criteria here.
        if ( obj instanceof LiveTopicCriteria ) {
            LiveTopicCriteria other = (LiveTopicCriteria)obj;

            return (
                other.multiLevelWildcard == this.multiLevelWildcard &&
                TextUtils.equals( other.getDataset(), this.getDataset() ) &&
                TextUtils.equals( other.getVenue(), this.getVenue() ) &&
                TextUtils.equals( other.getBuilding(), this.getBuilding() ) &&
                TextUtils.equals( other.getFloor(), this.getFloor() ) &&
                TextUtils.equals( other.getRoom(), this.getRoom() ) &&
                TextUtils.equals( other.getLocation(), this.getLocation() ) &&
                TextUtils.equals( other.getDomainType(), this.getDomainType() )
            );
        }
        return false;
    }

    /**
     * LiveTopicCriteria builder.
     * <p>
     * To create a valid TopicCriteria following methods needs to be called on the builder:
     * <ol>
     *     <li>One of the following three optional methods must be called:
     *     <ul>
     *       <li>{@code setVenueId} - Sets the topic for the specified venue id.</li>
     *       <li>{@code anyVenue} - Sets that the topic should match any venue id.</li>
     *       <li>{@code setMultiLevelWildcard} Sets that the topic should match any building, floor, location, room, domains etc..</li>
     *     </ul>
     *     </li>
     *     <li>One of the following two optional methods must be called:
     *     <ul>
     *       <li>{@code setBuildingId} - Sets the topic for the specified building id.</li>
     *       <li>{@code anyBuilding} - Sets that the topic should match any building id.</li>
     *     </ul>
     *     </li>
     *     <li>One of the following two optional methods must be called:
     *     <ul>
     *       <li>{@code setFloorId} - Sets the topic for the specified floor id.</li>
     *       <li>{@code anyFloor} - Sets that the topic should match any floor id.</li>
     *     </ul>
     *     </li>
     *     <li>One of the following two optional methods must be called:
     *     <ul>
     *       <li>{@code setRoomId} - Sets the topic for the specified room id.</li>
     *       <li>{@code anyRoom} - Sets that the topic should match any room id.</li>
     *     </ul>
     *     </li>
     *     <li>One of the following two optional methods must be called:
     *     <ul>
     *       <li>{@code setLocationId} - Sets the topic for the specified location id.</li>
     *       <li>{@code anyLocation} - Sets that the topic should match any location id.</li>
     *     </ul>
     *     </li>
     *     <li>One of the following two optional methods must be called:
     *     <ul>
     *       <li>{@code setDomainType} - Sets the topic for the specified domain type.</li>
     *       <li>{@code anyDomainType} - Sets that the topic should match any domain type.</li>
     *     </ul>
     *     </li>
     *     <li>And finally the {@code build} method must be called in order to create the {@code LiveTopicCriteria} instance.</li>
     * </ol>
     * <p>
     * Code example:
     * <pre class="prettyprint">
     * {@code
     *  // This will subscribe to all domains, in the 'UK' floor within building '3' of venue '1' of dataset 'dataset'.
     *  LiveTopicCriteria liveTopicCriteria = LiveTopicCriteria.getBuilder("dataset")
     *      .setVenueId("1")
     *      .setBuildingId("3")
     *      .setFloorId("UK")
     *      .anyRoom()
     *      .anyLocation()
     *      .anyDomainType()
     *      .build();
     *  }
     * </pre>
     */
    public static final class BuilderImpl implements
            BuilderBuild, BuilderBuilding, BuilderDomain, BuilderFloor, BuilderLocation, BuilderRoom, BuilderVenue {
        /**
         * Working copy that collects the levels; build returns a fresh instance rather than this
         * one.
         */
        private LiveTopicCriteria criteria;

        public BuilderImpl( final String id ) {
            super();
            this.criteria = new LiveTopicCriteria();
            // Dataset is the one level with no wildcard choice.
            this.criteria.setDataset( id );
        }

        @Override
        public final BuilderBuilding setVenueId( final String id ) {
            this.criteria.setVenue( id );
            return this;
        }

        @Override
        public final BuilderBuilding anyVenue() {
            // "+" is stored as the part itself and stands for any single level.
            this.criteria.setVenue( "+" );
            return this;
        }

        @Override
        public final BuilderFloor setBuildingId(final String id ) {
            this.criteria.setBuilding( id );
            return this;
        }

        @Override
        public final BuilderFloor anyBuilding() {
            this.criteria.setBuilding( "+" );
            return this;
        }

        @Override
        public final BuilderRoom setFloorId(final String id ) {
            this.criteria.setFloor( id );
            return this;
        }

        @Override
        public final BuilderRoom anyFloor() {
            this.criteria.setFloor( "+" );
            return this;
        }

        @Override
        public final BuilderLocation setRoomId(final String id ) {
            this.criteria.setRoom( id );
            return this;
        }

        @Override
        public final BuilderLocation anyRoom() {
            this.criteria.setRoom( "+" );
            return this;
        }

        @Override
        public final BuilderDomain setLocationId(final String id ) {
            this.criteria.setLocation( id );
            return this;
        }

        @Override
        public final BuilderDomain anyLocation() {
            this.criteria.setLocation( "+" );
            return this;
        }

        @Override
        public final BuilderBuild setDomainType( final String type ) {
            this.criteria.setDomainType( type );
            return this;
        }

        @Override
        public final BuilderBuild anyDomainType() {
            this.criteria.setDomainType( "+" );
            return this;
        }

        @Override
        public final BuilderBuild setMultiLevelWildcard() {
            // Levels not yet given stay null, and topicString drops them before appending "#".
            this.criteria.multiLevelWildcard = true;
            return this;
        }

        @Override
        public final LiveTopicCriteria build() {
            // The round trip through the topic string normalises the result. Example: venue "1"
            // followed by anyBuilding through anyDomainType gives "ds/1/#", so the built criteria
            // has venue "1", the multi-level wildcard flag set and later levels null, not "+".
            // Each call returns a new instance, so the builder can be built again.
            return new LiveTopicCriteria( this.criteria.topicString() );
        }
    }



    /**
     * Validate that a TopicCriteria been configured to
     * match for the specified dataset. And get the builder for
     * configuring which venue to match.
     */
    public interface BuilderVenue {
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * venue id that occurs after the selected dataset.
         * @return {@link BuilderBuilding} to continue configuring the
         * criteria.
         */
        BuilderBuilding anyVenue();
        /**
         * Sets the {@link LiveTopicCriteria} to include the
         * specified venue id directly after the selected dataset.
         * @param venueId value to include
         * @return {@link BuilderBuilding} to continue configuring the
         * criteria.
         */
        BuilderBuilding setVenueId(String venueId );
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * location after the selected dataset in the generated
         * topic string.
         * @return {@link BuilderBuild} to complete the builder.
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Continue configuration of the LiveTopicCriteria
     * building. Specify which building to match.
     */
    public interface BuilderBuilding {
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * building id that occurs after the selected venue.
         * @return {@link BuilderFloor} to continue configuring the
         * criteria.
         */
        BuilderFloor anyBuilding();
        /**
         * Sets the {@link LiveTopicCriteria} to include the
         * specified building id directly after the selected venue.
         * @param buildingId value to include
         * @return {@link BuilderFloor} to continue configuring the
         * criteria.
         */
        BuilderFloor setBuildingId(String buildingId );
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * location after the selected venue in the generated
         * topic string.
         * @return {@link BuilderBuild} to complete the builder.
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Continue configuring the LiveTopicCriteria builder.
     * Specify which floor to match.
     */
    public interface BuilderFloor {
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * floor id that occurs after the selected building.
         * @return {@link BuilderRoom} to continue configuring the
         * criteria.
         */
        BuilderRoom anyFloor();
        /**
         * Sets the {@link LiveTopicCriteria} to include the
         * specified floor id directly after the selected building.
         * @param floorId value to include
         * @return {@link BuilderRoom} to continue configuring the
         * criteria.
         */
        BuilderRoom setFloorId(String floorId );
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * location after the selected building in the generated
         * topic string.
         * @return {@link BuilderBuild} to complete the builder.
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Continue configuring the {@link LiveTopicCriteria}
     * builder. Specify which room to match.
     */
    public interface BuilderRoom {
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * room id that occurs after the selected floor.
         * @return {@link BuilderLocation} to continue configuring the
         * criteria.
         */
        BuilderLocation anyRoom();
        /**
         * Sets the {@link LiveTopicCriteria} to include the
         * specified room id directly after the selected floor.
         * @param roomId value to include
         * @return {@link BuilderLocation} to continue configuring the
         * criteria.
         */
        BuilderLocation setRoomId(String roomId );
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * location after the selected floor in the generated
         * topic string.
         * @return {@link BuilderBuild} to complete the builder.
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Continue configuring the {@link LiveTopicCriteria}
     * builder. Specify which location in the dataset to
     * match for.
     */
    public interface BuilderLocation {
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * location id that occurs after the selected room.
         * @return {@link BuilderDomain} to continue configuring the
         * criteria.
         */
        BuilderDomain anyLocation();
        /**
         * Sets the {@link LiveTopicCriteria} to include the
         * specified location id directly after the selected room.
         * @param locationId value to include
         * @return {@link BuilderDomain} to continue configuring the
         * criteria.
         */
        BuilderDomain setLocationId(String locationId );
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * location after the selected room in the generated
         * topic string.
         * @return {@link BuilderBuild} to complete the builder.
         */
        BuilderBuild setMultiLevelWildcard();
    }

    /**
     * Continue configuring the {@link LiveTopicCriteria}
     * builder. Specify which domain type to match for.
     */
    public interface BuilderDomain {
        /**
         * Sets the {@link LiveTopicCriteria} to include any
         * domain types that occur after the selected location.
         * @return {@link BuilderBuild} to complete the builder.
         */
        BuilderBuild anyDomainType();
        /**
         * Sets the {@link LiveTopicCriteria} to include the
         * specified domain types directly after the selected location.
         * @param domainType value to include
         * @return {@link BuilderBuild} to complete the builder.
         */
        BuilderBuild setDomainType( String domainType );
    }


    /**
     * Continue configuring the {@link LiveTopicCriteria}
     * builder. Or finally complete the building of the
     * instance.
     */
    public interface BuilderBuild {
        /**
         * Builds the configuration into a new {@link LiveTopicCriteria}.
         * @return the new @{@link LiveTopicCriteria} matching the configuration.
         */
        LiveTopicCriteria build();
    }
}
