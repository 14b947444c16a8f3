/*
 * Holder of one update read from JSON once: its concrete topic, its timestamp and its properties
 * object.
 */
package com.quadarix.livesdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One update of a concrete topic, as the Live API and the broker send it:
 * {"topic":"ds/1/3/UK/_/loc1/occupancy","timestamp":1765760000,"properties":{"count":3}}.
 */
public class LiveUpdate {
    private final String topic;
    private final long lastModifiedTimestamp;
    private final JSONObject properties;

    /**
     * Reads an update from its JSON form.
     * @param json the update
     * @throws JSONException when the topic or timestamp is missing
     */
    LiveUpdate( JSONObject json ) throws JSONException {
        this.topic = json.getString( "topic" );
        // getString and getLong throw JSONException when topic or timestamp is missing, so no
        // update exists without a topic and a time.
        this.lastModifiedTimestamp = json.getLong( "timestamp" );
        // optJSONObject yields null when properties is absent or not an object. The empty object
        // put in its place lets callers read properties without a null check.
        JSONObject props = json.optJSONObject( "properties" );
        this.properties = props == null ? new JSONObject() : props;
    }

    /**
     * Gets the concrete topic of this update.
     * @return the seven-part topic string.
     */
    public String getTopic() {
        return this.topic;
    }

    /**
     * Gets the time of this update.
     * @return the timestamp, in seconds since the epoch.
     */
    public long getLastModifiedTimestamp() {
        return this.lastModifiedTimestamp;
    }

    /**
     * Gets the properties of this update.
     * @return the properties.
     */
    public JSONObject getProperties() {
        return this.properties;
    }
}
