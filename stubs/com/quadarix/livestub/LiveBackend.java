/*
 * LiveBackend: a stand-in for the Live API server and its MQTT broker, which livesdk talks to and
 * which can't be had here. It is an embedded Moquette broker and a com.sun.net.httpserver server,
 * both on 127.0.0.1, answering from a store that keeps the newest update per topic:
 *   GET /api/state?topic=T[&topic=T2..][&since=yyyy-MM-dd'T'HH:mm:ss.SSS]
 *       the updates whose topic matches any T by MQTT rules, newer than since when given;
 *   GET /api/livedata/details/{apiKey}
 *       the distinct domain types (7th part) of the updates in the datasets the key owns, 404 for
 *       an unknown key.
 * The store is loaded from a data file {"apiKeys":{"key":["dataset",..]},"updates":[..]};
 * publish(json) stores an update and publishes it on the broker.
 * Run: LiveBackend <data file> [mqttPort, default 1883] [httpPort, default 8080]; each line read
 * from standard input is published as a live update.
 */
package com.quadarix.livestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.subscriptions.Topic;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class LiveBackend {
    private final Map<String, JSONObject> store = new ConcurrentHashMap<>();
    private final JSONObject apiKeys;
    private Server broker;
    private HttpServer http;

    /**
     * @param data {"apiKeys":{"key":["dataset",..]},"updates":[..]}
     */
    public LiveBackend( JSONObject data ) throws JSONException {
        this.apiKeys = data.getJSONObject( "apiKeys" );
        JSONArray updates = data.getJSONArray( "updates" );
        for ( int i = 0; i < updates.length(); i++ ) {
            store( updates.getJSONObject( i ) );
        }
    }

    public void start( int mqttPort, int httpPort ) throws IOException {
        Properties config = new Properties();
        config.setProperty( "host", "127.0.0.1" );
        config.setProperty( "port", Integer.toString( mqttPort ) );
        config.setProperty( "allow_anonymous", "true" );
        config.setProperty( "persistence_enabled", "false" );
        this.broker = new Server();
        this.broker.startServer( new MemoryConfig( config ) );
        this.http = HttpServer.create( new InetSocketAddress( "127.0.0.1", httpPort ), 0 );
        this.http.createContext( "/api/state", this::state );
        this.http.createContext( "/api/livedata/details/", this::details );
        this.http.start();
    }

    public void stop() {
        this.http.stop( 0 );
        this.broker.stopServer();
    }

    /**
     * Stores an update and publishes it on the broker under its topic, at QoS 1.
     */
    public void publish( String json ) throws JSONException {
        JSONObject update = new JSONObject( json );
        store( update );
        this.broker.internalPublish( MqttMessageBuilders.publish()
                .topicName( update.getString( "topic" ) )
                .qos( MqttQoS.AT_LEAST_ONCE )
                .retained( false )
                .payload( Unpooled.copiedBuffer( json.getBytes( StandardCharsets.UTF_8 ) ) )
                .build(), "LiveBackend" );
    }

    private void store( JSONObject update ) throws JSONException {
        long timestamp = update.getLong( "timestamp" );
        this.store.merge( update.getString( "topic" ), update, ( old, next ) -> old.optLong( "timestamp" ) > timestamp ? old : next );
    }

    private void state( HttpExchange exchange ) throws IOException {
        List<Topic> filters = new ArrayList<>();
        long sinceMillis = Long.MIN_VALUE;
        String query = exchange.getRequestURI().getRawQuery();
        try {
            for ( String pair : query == null ? new String[0] : query.split( "&" ) ) {
                String[] nameValue = pair.split( "=", 2 );
                String value = nameValue.length == 2 ? URLDecoder.decode( nameValue[1], StandardCharsets.UTF_8 ) : "";
                if ( nameValue[0].equals( "topic" ) ) {
                    filters.add( new Topic( value ) );
                } else if ( nameValue[0].equals( "since" ) ) {
                    sinceMillis = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT ).parse( value ).getTime();
                }
            }
        } catch ( ParseException e ) {
            send( exchange, 400, "bad since: " + e.getMessage() );
            return;
        }
        JSONArray result = new JSONArray();
        for ( JSONObject update : this.store.values() ) {
            Topic topic = new Topic( update.optString( "topic" ) );
            if ( update.optLong( "timestamp" ) * 1000 > sinceMillis && filters.stream().anyMatch( topic::match ) ) {
                result.put( update );
            }
        }
        send( exchange, 200, result.toString() );
    }

    private void details( HttpExchange exchange ) throws IOException {
        String key = exchange.getRequestURI().getPath().substring( "/api/livedata/details/".length() );
        JSONArray datasets = this.apiKeys.optJSONArray( key );
        if ( datasets == null ) {
            send( exchange, 404, "unknown API key" );
            return;
        }
        Set<String> owned = new TreeSet<>();
        for ( int i = 0; i < datasets.length(); i++ ) {
            owned.add( datasets.optString( i ) );
        }
        Set<String> domainTypes = new TreeSet<>();
        for ( String topic : this.store.keySet() ) {
            String[] parts = topic.split( "/" );
            if ( parts.length == 7 && owned.contains( parts[0] ) ) {
                domainTypes.add( parts[6] );
            }
        }
        send( exchange, 200, new JSONArray( domainTypes ).toString() );
    }

    private static void send( HttpExchange exchange, int status, String body ) throws IOException {
        byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", status == 200 ? "application/json" : "text/plain" );
        exchange.sendResponseHeaders( status, bytes.length );
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write( bytes );
        }
    }

    public static void main( String[] args ) throws Exception {
        JSONObject data = new JSONObject( new String( Files.readAllBytes( Paths.get( args[0] ) ), StandardCharsets.UTF_8 ) );
        int mqttPort = args.length > 1 ? Integer.parseInt( args[1] ) : 1883;
        int httpPort = args.length > 2 ? Integer.parseInt( args[2] ) : 8080;
        LiveBackend backend = new LiveBackend( data );
        backend.start( mqttPort, httpPort );
        System.out.println( "LiveBackend: broker tcp://127.0.0.1:" + mqttPort + ", Live API http://127.0.0.1:" + httpPort
                + "; type a LiveUpdate JSON line to publish it" );
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in, StandardCharsets.UTF_8 ) );
        for ( String line = in.readLine(); line != null; line = in.readLine() ) {
            if ( line.isBlank() ) {
                continue;
            }
            try {
                backend.publish( line );
                System.out.println( "published " + line );
            } catch ( JSONException e ) {
                System.out.println( "not a LiveUpdate: " + e.getMessage() );
            }
        }
        // Standard input closed: keep serving until the process is stopped.
        Thread.currentThread().join();
    }
}
