/*
 * Drives LiveDataManager end to end against an embedded LiveBackend on fresh ports, with listeners
 * that record every callback as a string in events. Callbacks reach the test through the main
 * looper, so await idles it while polling, whereas awaitPosted lets them queue unrun so a test can
 * act between a network event and its handling. The activity's lifecycle drives connecting and
 * disconnecting, and assertions check both the events and what reached the installed
 * MPQuadaRixLiveLocationSource.
 */
package com.quadarix.livesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.quadarix.livestub.LiveBackend;
import com.quadarix.mapssdk.QuadaRix;
import com.quadarix.mapssdk.errors.MIError;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the manager does for an app, run against the LiveBackend stand-in on free ports.
 */
@RunWith( RobolectricTestRunner.class )
public class LiveDataManagerTest {
    /**
     * Seven levels, dataset, venue, building, floor, room, location, domain type, as the criteria
     * builder orders them; LOC1 and LOC2 are in ds1, DOOR in ds2.
     */
    private static final String LOC1 = "ds1/1/3/UK/_/loc1/occupancy";
    private static final String LOC2 = "ds1/1/3/UK/_/loc2/temperature";
    private static final String DOOR = "ds2/2/1/0/_/door4/availability";
    /**
     * Each covers a whole dataset; their topic strings are ds1/# and ds2/#, as the subscribed
     * events show.
     */
    private static final LiveTopicCriteria DS1 = LiveTopicCriteria.getBuilder( "ds1" ).setMultiLevelWildcard().build();
    private static final LiveTopicCriteria DS2 = LiveTopicCriteria.getBuilder( "ds2" ).setMultiLevelWildcard().build();

    /**
     * Every callback in arrival order; some tests compare it exactly, so they clear it before the
     * part under test.
     */
    private final List<String> events = new ArrayList<>();
    private LiveBackend backend;
    private int mqttPort;
    private int httpPort;
    private MPQuadaRixLiveLocationSource liveSource;
    private LiveDataManager manager;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        // Ports kept so startBackend can restart on the same addresses.
        this.mqttPort = freePort();
        this.httpPort = freePort();
        startBackend();
        // Tests later change livesdk.api mid-test to steer the next state request elsewhere, then
        // set it back.
        System.setProperty( "livesdk.api", "http://127.0.0.1:" + this.httpPort );
        System.setProperty( "livesdk.broker", "tcp://127.0.0.1:" + this.mqttPort );

        Application app = RuntimeEnvironment.getApplication();
        // key1 is the API key the backend data maps to dataset ds1, which
        // activeLiveDataOfTheApiKey relies on.
        QuadaRix.initialize( app, "key1" );
        this.liveSource = new MPQuadaRixLiveLocationSource();
        QuadaRix.setQuadaRixLocationSource( this.liveSource );
        LiveDataManager.initialize( app );
        this.manager = LiveDataManager.getInstance();
        this.manager.setOnLiveDataManagerStateChangedListener( state -> this.events.add( "state " + state ) );
        this.manager.setOnErrorListener( error -> this.events.add( "error " + error.code ) );
        this.manager.setOnTopicSubscribedListener( topic -> this.events.add( "subscribed " + topic.topicString() ) );
        this.manager.setOnTopicSubscribeErrorListener( ( error, topic ) ->
                this.events.add( "subscribe error " + error.code + " " + topic.topicString() ) );
        this.manager.setOnTopicUnsubscribedListener( topic -> this.events.add( "unsubscribed " + topic.topicString() ) );
        this.manager.setOnReceivedLiveUpdateListener( ( topic, update ) ->
                this.events.add( "update " + topic.topicString() + " " + update.getLastModifiedTimestamp() ) );
        // setup takes the activity to resumed; the lifecycle tests stop and start it to make the
        // manager disconnect and reconnect.
        this.activity = Robolectric.buildActivity( Activity.class ).setup();
    }

    @After
    public void tearDown() {
        // The last activity stopping makes the manager disconnect.
        this.activity.stop();
        // Runs the callbacks posted by the disconnect before the backend goes away.
        shadowOf( Looper.getMainLooper() ).idle();
        this.backend.stop();
    }

    @Test
    public void subscribeTopicDeliversState() {
        this.manager.subscribeTopic( DS1 );
        // The subscribed list can lag the callbacks, so the wait also needs it non-empty. DOOR is
        // in ds2 and never arrives.
        await( () -> this.events.contains( "update " + LOC1 + " 100" ) && this.events.contains( "update " + LOC2 + " 100" )
                && this.events.contains( "subscribed ds1/#" ) && !this.manager.getSubscribedTopics().isEmpty() );
        assertEquals( Arrays.asList( DS1 ), this.manager.getSubscribedTopics() );
        // The source holds the same two updates the listener saw, compared sorted so arrival order
        // does not matter.
        assertEquals( Arrays.asList( LOC1 + " 100", LOC2 + " 100" ), sourceUpdates() );
    }

    @Test
    public void subscribeTopicsDeliversStateOfEach() {
        this.manager.subscribeTopics( Arrays.asList( DS1, DS2 ) );
        await( () -> this.events.contains( "update " + DOOR + " 100" ) && this.events.contains( "update " + LOC1 + " 100" ) );
        await( () -> this.manager.getSubscribedTopics().size() == 2 );
        assertTrue( this.events.containsAll( Arrays.asList( "subscribed ds1/#", "subscribed ds2/#" ) ) );
        // Three because the store holds LOC1 and LOC2 in ds1 plus DOOR in ds2, each at timestamp
        // 100.
        assertEquals( 3, this.liveSource.getLiveUpdates().size() );
    }

    @Test
    public void liveUpdatesReachListenerAndLiveSource() throws Exception {
        subscribeAndAwaitState( DS1 );
        this.backend.publish( update( LOC1, 200 ) );
        await( () -> this.events.contains( "update " + LOC1 + " 200" ) );
        assertTrue( sourceUpdates().contains( LOC1 + " 200" ) );
    }

    @Test
    public void unsubscribeTopicLeavesSubscribedTopics() {
        subscribeAndAwaitState( DS1 );
        this.manager.unsubscribeTopic( DS1 );
        await( () -> this.events.contains( "unsubscribed ds1/#" ) );
        assertTrue( this.manager.getSubscribedTopics().isEmpty() );
    }

    @Test
    public void connectionStateFollowsTheClient() {
        assertEquals( LiveDataManagerState.DISCONNECTED, this.manager.getLiveDataManagerState() );
        subscribeAndAwaitState( DS1 );
        assertEquals( LiveDataManagerState.CONNECTED, this.manager.getLiveDataManagerState() );
        // Subscribing is what starts the connection, so CONNECTING and CONNECTED are the first two
        // events.
        assertEquals( Arrays.asList( "state CONNECTING", "state CONNECTED" ), this.events.subList( 0, 2 ) );
    }

    @Test
    public void lostBrokerIsReportedAndReconnected() throws Exception {
        subscribeAndAwaitState( DS1 );
        this.events.clear();
        // Stopping the backend drops the broker connection; the manager's reaction is posted to
        // the main looper and stays unrun until the backend is back.
        this.backend.stop();
        // The backend is back before the manager hears of the loss, so its reconnect finds it.
        awaitPosted( 1 );
        startBackend();
        await( () -> this.events.contains( "state CONNECTED" ) );
        // 6000 is the error the test expects for the lost broker, and the whole list must match in
        // this order.
        assertEquals( Arrays.asList( "state DISCONNECTED", "error 6000", "state CONNECTING", "state CONNECTED" ), this.events );
    }

    @Test
    public void appLifecycleDisconnectsAndResubscribes() throws Exception {
        subscribeAndAwaitState( DS1 );
        // Stopping the only started activity makes the manager disconnect.
        this.activity.stop();
        await( () -> this.events.contains( "state DISCONNECTED" ) );
        // Still subscribed, but not connected.
        assertEquals( LiveDataManagerState.CONNECTING, this.manager.getLiveDataManagerState() );
        // Missed while disconnected.
        this.backend.publish( update( LOC1, 150 ) );

        this.events.clear();
        // Starting the activity again reconnects and resubscribes ds1/#, fetching its state from
        // the backend's store.
        this.activity.start();
        // The state brings only what changed since the last update. The topic is confirmed twice:
        // by its state and by the broker's acknowledgement.
        await( () -> this.events.contains( "update " + LOC1 + " 150" )
                && this.events.stream().filter( "subscribed ds1/#"::equals ).count() == 2 );
        // LOC2 still stands at 100, already delivered, so it is not delivered again; only LOC1's
        // stored 150 is new.
        assertEquals( Arrays.asList( "update " + LOC1 + " 150" ), sortedUpdates() );
        assertEquals( LiveDataManagerState.CONNECTED, this.manager.getLiveDataManagerState() );
        this.backend.publish( update( LOC1, 200 ) );
        await( () -> this.events.contains( "update " + LOC1 + " 200" ) );
    }

    @Test
    public void unsubscribeDuringResubscribeLeavesLaterStatesFlowing() throws Exception {
        subscribeAndAwaitState( DS1 );
        this.activity.stop();
        await( () -> this.events.contains( "state DISCONNECTED" ) );
        // This Live API answers the resubscribe's state request only after the unsubscribe is confirmed.
        try ( ServerSocket api = new ServerSocket( 0 ) ) {
            // The resubscribe's request connects and waits in this socket's backlog, unanswered
            // until accept below, so the unsubscribe lands while the state request is out.
            System.setProperty( "livesdk.api", "http://127.0.0.1:" + api.getLocalPort() );
            this.activity.start();
            this.manager.unsubscribeTopic( DS1 );
            await( () -> this.events.contains( "unsubscribed ds1/#" ) );
            try ( Socket call = api.accept() ) {
                BufferedReader request = new BufferedReader( new InputStreamReader( call.getInputStream(), StandardCharsets.UTF_8 ) );
                // Reads request lines up to the blank line ending the headers; a GET has no body
                // to drain.
                while ( !request.readLine().isEmpty() ) {
                    // the request's headers
                }
                // An empty JSON array, two bytes as Content-Length says: a state with no updates,
                // answered after the topic is gone.
                call.getOutputStream().write( "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n[]".getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        System.setProperty( "livesdk.api", "http://127.0.0.1:" + this.httpPort );
        // A new subscription must still receive its state, showing the late answer left later
        // states flowing.
        subscribeAndAwaitState( DS2 );
    }

    @Test
    public void activeLiveDataOfTheApiKey() {
        List<Object> result = new ArrayList<>();
        this.manager.getActiveLiveData( ( domainTypes, error ) -> result.addAll( Arrays.asList( domainTypes, error ) ) );
        await( () -> !result.isEmpty() );
        // key1 owns ds1, whose topics end in occupancy and temperature; availability is in ds2, so
        // it is left out, and the backend sorts the names.
        assertEquals( Arrays.asList( Arrays.asList( "occupancy", "temperature" ), null ), result );

        // An API key the Live API does not know gives an error and no list.
        result.clear();
        // The test expects the next request to use this key, which the backend answers with 404.
        QuadaRix.initialize( RuntimeEnvironment.getApplication(), "unknown-key" );
        this.manager.getActiveLiveData( ( domainTypes, error ) -> result.addAll( Arrays.asList( domainTypes, error ) ) );
        await( () -> !result.isEmpty() );
        assertNull( result.get( 0 ) );
        MIError error = (MIError) result.get( 1 );
        assertEquals( 404, error.code );
        assertTrue( error.message.contains( "/api/livedata/details/unknown-key" ) );
    }

    @Test
    public void failedStateRequestFailsTheSubscription() throws Exception {
        System.setProperty( "livesdk.api", "http://127.0.0.1:" + freePort() );
        this.manager.subscribeTopic( DS1 );
        // The failed state request is reported as error 6002 for the topic and leaves it
        // unsubscribed.
        await( () -> this.events.contains( "subscribe error 6002 ds1/#" ) && this.manager.getSubscribedTopics().isEmpty() );
        assertTrue( this.liveSource.getLiveUpdates().isEmpty() );
    }

    @Test
    public void newerOfBufferedAndFetchedUpdateWins() throws Exception {
        subscribeAndAwaitState( DS1 );
        this.events.clear();
        // Sent past the backend's store, so the state fetched below is older for LOC2 and newer for LOC1.
        MqttClient publisher = new MqttClient( "tcp://127.0.0.1:" + this.mqttPort, "test-publisher", new MemoryPersistence() );
        // A separate client publishes straight to the broker, so the backend's store keeps LOC1
        // and LOC2 at 100 while the manager hears 50 and 300.
        publisher.connect();
        publisher.publish( LOC1, update( LOC1, 50 ).getBytes( StandardCharsets.UTF_8 ), 1, false );
        publisher.publish( LOC2, update( LOC2, 300 ).getBytes( StandardCharsets.UTF_8 ), 1, false );
        publisher.disconnect();
        // Waits until both messages are posted but not run, so they are handled only after the
        // subscribe below has sent its state request.
        awaitPosted( 2 );

        // The live updates are handled while this subscription's state request is out.
        LiveTopicCriteria venue = LiveTopicCriteria.getBuilder( "ds1" ).setVenueId( "1" ).setMultiLevelWildcard().build();
        this.manager.subscribeTopic( venue );
        await( () -> sortedUpdates().size() >= 2 && this.manager.getSubscribedTopics().contains( venue ) );
        // Per topic the newer timestamp wins: LOC1 fetched 100 beats live 50, LOC2 live 300 beats
        // fetched 100.
        assertEquals( Arrays.asList( "update " + LOC1 + " 100", "update " + LOC2 + " 300" ), sortedUpdates() );
    }

    @Test
    public void laterStateDoesNotRepublishOlderUpdates() throws Exception {
        subscribeAndAwaitState( DS1 );
        this.backend.publish( update( LOC1, 200 ) );
        await( () -> this.events.contains( "update " + LOC1 + " 200" ) );
        this.events.clear();

        subscribeAndAwaitState( DS2 );
        // The DS2 state brings only DOOR; ds1's updates, already delivered, are not sent again.
        assertEquals( Arrays.asList( "update " + DOOR + " 100" ), sortedUpdates() );
    }

    /**
     * Also waits for an update of the topic's dataset, so the dataset must hold a stored update or
     * this times out.
     */
    private void subscribeAndAwaitState( LiveTopicCriteria topic ) {
        this.manager.subscribeTopic( topic );
        await( () -> this.manager.getSubscribedTopics().contains( topic )
                && this.events.stream().anyMatch( event -> event.startsWith( "update " + topic.getDataset() + "/" ) ) );
    }

    /**
     * Update events only, sorted as strings so comparisons ignore arrival order; topic names sort
     * first, so LOC1 lines precede LOC2.
     */
    private List<String> sortedUpdates() {
        List<String> updates = new ArrayList<>();
        for ( String event : this.events ) {
            if ( event.startsWith( "update " ) ) {
                updates.add( event );
            }
        }
        updates.sort( null );
        return updates;
    }

    private List<String> sourceUpdates() {
        List<String> updates = new ArrayList<>();
        for ( LiveUpdate update : this.liveSource.getLiveUpdates() ) {
            updates.add( update.getTopic() + " " + update.getLastModifiedTimestamp() );
        }
        updates.sort( null );
        return updates;
    }

    private void startBackend() throws Exception {
        // key1 owns only ds1 and every topic starts at timestamp 100, so tests can publish 50,
        // 150, 200 or 300 as older or newer.
        String data = "{\"apiKeys\":{\"key1\":[\"ds1\"]},\"updates\":[" + update( LOC1, 100 ) + "," + update( LOC2, 100 ) + ","
                + update( DOOR, 100 ) + "]}";
        this.backend = new LiveBackend( new JSONObject( data ) );
        this.backend.start( this.mqttPort, this.httpPort );
    }

    private static String update( String topic, long timestamp ) {
        return "{\"topic\":\"" + topic + "\",\"timestamp\":" + timestamp + ",\"properties\":{\"value\":" + timestamp + "}}";
    }

    private static int freePort() throws Exception {
        try ( ServerSocket socket = new ServerSocket( 0 ) ) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    private static void await( BooleanSupplier condition ) {
        long end = System.currentTimeMillis() + 10000;
        while ( System.currentTimeMillis() < end ) {
            // Idling runs every callback already posted to the main looper on this thread before
            // the condition is checked.
            shadowOf( Looper.getMainLooper() ).idle();
            if ( condition.getAsBoolean() ) {
                return;
            }
            // Gives network threads time between polls, every 20 ms until ten seconds pass.
            sleep();
        }
        fail( "timed out" );
    }

    /**
     * Waits, without running the main looper, until it holds the given number of posted calls.
     */
    private static void awaitPosted( int count ) {
        // The paused queue counts messages posted and not yet run; the main looper is never idled
        // here, so they stay queued.
        ShadowPausedMessageQueue queue = Shadow.extract( Looper.getMainLooper().getQueue() );
        long end = System.currentTimeMillis() + 10000;
        while ( queue.internalGetSize() < count ) {
            assertFalse( "timed out", System.currentTimeMillis() > end );
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep( 20 );
        } catch ( InterruptedException e ) {
            throw new AssertionError( e );
        }
    }
}
