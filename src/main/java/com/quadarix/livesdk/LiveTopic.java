package com.quadarix.livesdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A concrete topic of seven slash-separated parts in fixed order: dataset, venue, building, floor,
 * room, location, domain type.
 */
public class LiveTopic {
    private String dataset;
    private String venue;
    private String building;
    private String floor;
    private String room;
    private String location;
    private String domainType;

    LiveTopic() { }

    /**
     * Parts map to fields by position; parts beyond the seventh are ignored and missing ones leave
     * fields null. Example: "ds/1/3/UK" sets dataset, venue, building and floor only. An empty
     * segment, as in "ds//3", becomes an empty string, not null.
     */
    LiveTopic( String topic ) {
        String[] parts = TextUtils.split( topic, "/" );
        int part = 0;
        for ( String p: parts ) {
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
     * Get the Dataset of this LiveTopic.
     * @return the Dataset.
     */
    public String getDataset() {
        return this.dataset;
    }

    /**
     * Set the Dataset of this LiveTopic.
     * @param dataset the new Dataset.
     */
    protected void setDataset( String dataset ) {
        this.dataset = dataset;
    }

    /**
     * Get the Venue of this LiveTopic.
     * @return venue id
     */
    public String getVenue() {
        return this.venue;
    }

    /**
     * Set the Venue of this LiveTopic.
     * @param venue the new Venue.
     */
    protected void setVenue( String venue ) {
        this.venue = venue;
    }

    /**
     * Get the Building for this LiveTopic.
     * @return building id
     */
    public String getBuilding() {
        return this.building;
    }

    /**
     * Set the Building for this LiveTopic.
     * @param building the new Building.
     */
    protected void setBuilding( String building ) {
        this.building = building;
    }

    /**
     * Get the Floor for this LiveTopic.
     * @return floor id
     */
    public String getFloor() {
        return this.floor;
    }

    /**
     * Set the Floor for this LiveTopic.
     * @param floor the new Floor.
     */
    protected void setFloor( String floor ) {
        this.floor = floor;
    }

    /**
     * Get the Room for this LiveTopic.
     * @return room id
     */
    public String getRoom() {
        return room;
    }

    /**
     * Set the Room of this LiveTopic
     * @param room the new room
     */
    protected void setRoom( String room ) {
        this.room = room;
    }

    /**
     * Get the Location of this LiveTopic
     * @return location id
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Set the Location for this LiveTopic.
     * @param location the new Location.
     */
    protected void setLocation( String location ) {
        this.location = location;
    }

    /**
     * Get the Domain Type for this LiveTopic.
     * @return domain type id
     */
    public String getDomainType() {
        return this.domainType;
    }

    /**
     * Set the Domain Type of this LiveTopic
     * @param domainType the new Domain Type.
     */
    protected void setDomainType( String domainType ) {
        this.domainType = domainType;
    }

    /**
     * Gets the {@link LiveTopic} as a topic string.
     * @return The topic string.
     */
    public String topicString() {
        // Always seven parts; a null optional part is written as "_". Example: dataset "ds", venue
        // "1", rest null gives "ds/1/_/_/_/_/_".
        List<String> parts = new ArrayList<>( 8 );
        parts.add( this.dataset );
        parts.add( this.venue == null ? "_" : this.venue );
        parts.add( this.building == null ? "_" : this.building );
        parts.add( this.floor == null ? "_" : this.floor );
        parts.add( this.room == null ? "_" : this.room );
        parts.add( this.location == null ? "_" : this.location );
        parts.add( this.domainType == null ? "_" : this.domainType );

        return TextUtils.join("/", parts );
    }

    /**
     * Verifies if this {@link LiveTopic} matches the provided
     * {@link LiveTopicCriteria}.
     * @param criteria The criteria to match against.
     * @return True if matching, false otherwise.
     */
    public boolean matchesCriteria( LiveTopicCriteria criteria ) {
        return LiveTopicUtils.isMatchingCriteria( criteria, this );
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true;

        if ( obj == null )
            return false;

        // A LiveTopicCriteria argument is matched by its wildcard rules instead of field equality.
        // LiveTopicCriteria.equals returns false for a plain LiveTopic, so the result depends on
        // which side is called.
        if ( obj instanceof LiveTopicCriteria )
            return this.matchesCriteria( (LiveTopicCriteria)obj );

        if ( obj instanceof LiveTopic ) {
            LiveTopic other = (LiveTopic)obj;

            // TextUtils.equals counts two nulls as equal.
            return (
                    TextUtils.equals( other.dataset, this.dataset ) &&
                            TextUtils.equals( other.venue, this.venue ) &&
                            TextUtils.equals( other.building, this.building ) &&
                            TextUtils.equals( other.floor, this.floor ) &&
                            TextUtils.equals( other.room, this.room ) &&
                            TextUtils.equals( other.location, this.location ) &&
                            TextUtils.equals( other.domainType, this.domainType )
            );
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Over the seven parts that equals compares, so equal topics share a hash-map key.
        return Objects.hash( this.dataset, this.venue, this.building, this.floor, this.room, this.location, this.domainType );
    }
}
