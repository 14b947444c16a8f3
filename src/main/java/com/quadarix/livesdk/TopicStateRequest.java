/*
 * Talks to the Live API over HTTP with OkHttp. requestStates sends one GET for the state of many
 * topics and hands the answer to TopicStateCallback, which calls back into parseStates.
 * parseDomainTypes serves ActiveLiveDataCallback the same way. requestError builds the error both
 * callbacks report, so failures name the URL that was asked.
 */
package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Requests topic states from the Live API and reads its answers. The API's base URL comes from
 * the system property {@code livesdk.api} at each request.
 */
class TopicStateRequest {

    /**
     * Gets the base URL of the Live API.
     * @return the {@code livesdk.api} property, by default https://liveapi.example.
     */
    static String apiBase() {
        return System.getProperty( "livesdk.api", "https://liveapi.example" );
    }

    /**
     * Requests the current state of the topics in one GET; the listener gets the result on the
     * main looper.
     * @param topics   the topic strings, wildcards allowed
     * @param since    only updates newer than this, as yyyy-MM-dd'T'HH:mm:ss.SSS, or null for all
     * @param listener receives the updates or an error
     */
    void requestStates( List<String> topics, String since, LiveStateResultListener listener ) {
        // HttpUrl.get throws IllegalArgumentException when the base does not form a valid http or
        // https URL, before anything is sent.
        HttpUrl.Builder url = HttpUrl.get( apiBase() + "/api/state" ).newBuilder();
        // Each topic becomes its own repeated topic parameter, percent-encoded by HttpUrl and kept
        // in list order; an empty list sends none.
        for ( String topic : topics ) {
            url.addQueryParameter( "topic", topic );
        }
        if ( since != null ) {
            url.addQueryParameter( "since", since );
        }
        Request request = new Request.Builder().url( url.build() ).build();
        // enqueue returns at once, and the answer arrives later on an OkHttp thread.
        new OkHttpClient().newCall( request ).enqueue( new TopicStateCallback( this, listener, request ) );
    }

    /**
     * Reads a state answer: a JSON array of updates.
     * @param body the answer
     * @return the updates.
     * @throws JSONException when the answer is not such an array
     */
    List<LiveUpdate> parseStates( String body ) throws JSONException {
        JSONArray array = new JSONArray( body );
        List<LiveUpdate> updates = new ArrayList<>( array.length() );
        for ( int i = 0; i < array.length(); i++ ) {
            // getJSONObject and the LiveUpdate constructor throw on a bad element, so one
            // malformed entry fails the whole answer rather than being skipped. An empty array
            // gives an empty list.
            updates.add( new LiveUpdate( array.getJSONObject( i ) ) );
        }
        return updates;
    }

    /**
     * Reads a live data details answer: a JSON array of domain types.
     * @param body the answer
     * @return the domain types.
     * @throws JSONException when the answer is not such an array
     */
    List<String> parseDomainTypes( String body ) throws JSONException {
        JSONArray array = new JSONArray( body );
        List<String> domainTypes = new ArrayList<>( array.length() );
        for ( int i = 0; i < array.length(); i++ ) {
            domainTypes.add( array.getString( i ) );
        }
        return domainTypes;
    }

    /**
     * Makes the error reported for a failed request.
     * @param request the request
     * @param code    the HTTP status, or 0 when there is none
     * @param reason  what went wrong
     * @return the error, naming the request's URL.
     */
    static MIError requestError( Request request, int code, String reason ) {
        // With code 0 and reason "timeout", the message reads "Request to <url> failed: timeout".
        return new MIError( code, "Request to " + request.url() + " failed: " + reason );
    }
}
