/*
 * The app's part: starts livesdk as an app does and prints what it hears. Robolectric hosts it in
 * place of a device; see the README for running it against the LiveBackend stand-in.
 * Settings: -Dapikey=<API key>, -Ddatasets=<dataset>[,<dataset>..], -Dseconds=<how long to listen>.
 */
package com.quadarix.livesdk.example;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.quadarix.livesdk.LiveDataManager;
import com.quadarix.livesdk.LiveDataManagerState;
import com.quadarix.livesdk.LiveTopicCriteria;
import com.quadarix.livesdk.LiveUpdate;
import com.quadarix.livesdk.MPQuadaRixLiveLocationSource;
import com.quadarix.mapssdk.QuadaRix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class LiveDataExample {

    @Test
    public void run() throws InterruptedException {
        // Robolectric supplies the application in place of a device. The apikey property is passed
        // on unchanged, and is null when unset.
        Application app = RuntimeEnvironment.getApplication();
        QuadaRix.initialize( app, System.getProperty( "apikey" ) );
        // The source is kept in a local so that the updates the manager applied to it can be
        // printed after listening ends.
        MPQuadaRixLiveLocationSource liveSource = new MPQuadaRixLiveLocationSource();
        QuadaRix.setQuadaRixLocationSource( liveSource );
        LiveDataManager.initialize( app );
        LiveDataManager manager = LiveDataManager.getInstance();

        // Every listener only prints. The lines appear while runMainLooper drains the main looper,
        // because the client posts its reports there.
        manager.setOnLiveDataManagerStateChangedListener( state -> print( "state changed: " + state ) );
        manager.setOnErrorListener( error -> print( "error " + error.code + ": " + error.message ) );
        manager.setOnTopicSubscribedListener( topic -> print( "subscribed: " + topic.topicString() ) );
        manager.setOnTopicSubscribeErrorListener( ( error, topic ) ->
                print( "subscribe error " + error.code + " for " + topic.topicString() + ": " + error.message ) );
        manager.setOnTopicUnsubscribedListener( topic -> print( "unsubscribed: " + topic.topicString() ) );
        manager.setOnTopicUnsubscribeErrorListener( ( error, topic ) ->
                print( "unsubscribe error " + error.code + " for " + topic.topicString() + ": " + error.message ) );
        manager.setOnReceivedLiveUpdateListener( ( topic, update ) -> print( "live update: " + topic.topicString()
                + " at " + update.getLastModifiedTimestamp() + " " + update.getProperties() ) );

        // setup() takes the activity through create, start and resume. A started activity is what
        // ApplicationLifecycleListener counts as the app being in use.
        ActivityController<Activity> activity = Robolectric.buildActivity( Activity.class ).setup();

        List<LiveTopicCriteria> topics = new ArrayList<>();
        // An unset datasets property still splits into one element, so the single-topic branch
        // below is taken. "a, b" becomes two datasets after trimming.
        for ( String dataset : System.getProperty( "datasets", "" ).split( "," ) ) {
            topics.add( LiveTopicCriteria.getBuilder( dataset.trim() ).setMultiLevelWildcard().build() );
        }
        if ( topics.size() == 1 ) {
            manager.subscribeTopic( topics.get( 0 ) );
        } else {
            manager.subscribeTopics( topics );
        }
        // Exactly one of the two callback arguments is set, since ActiveLiveDataCallback reports
        // either domain types or an error.
        manager.getActiveLiveData( ( domainTypes, error ) -> print( error == null
                ? "active live data: " + domainTypes
                : "active live data error " + error.code + ": " + error.message ) );

        // Long.getLong falls back to 30 when the property is unset or not a number; 30 seconds
        // becomes 30000 milliseconds below.
        long seconds = Long.getLong( "seconds", 30 );
        print( "listening for " + seconds + " seconds" );
        // The condition is always false, so this drains the looper for the whole period.
        runMainLooper( seconds * 1000, () -> false );

        for ( LiveTopicCriteria topic : topics ) {
            manager.unsubscribeTopic( topic );
        }
        // Waits at most five seconds for the manager to list no subscribed topics, letting the
        // unsubscribe confirmations run.
        runMainLooper( 5000, () -> manager.getSubscribedTopics().isEmpty() );
        // Stopping the only activity is what ApplicationLifecycleListener reports as the app
        // turning inactive. The next loop waits up to five seconds for DISCONNECTED.
        activity.stop();
        runMainLooper( 5000, () -> manager.getLiveDataManagerState() == LiveDataManagerState.DISCONNECTED );

        for ( LiveUpdate update : liveSource.getLiveUpdates() ) {
            print( "live source: " + update.getTopic() + " at " + update.getLastModifiedTimestamp() + " " + update.getProperties() );
        }
        print( "manager state: " + manager.getLiveDataManagerState() );
    }

    /**
     * Runs what is posted to the main looper until done, or for at most the given time.
     */
    private static void runMainLooper( long millis, BooleanSupplier done ) throws InterruptedException {
        // The condition is checked before each pass, so a condition that is already done returns
        // at once. Otherwise each pass runs every task queued on the main looper, including
        // listener calls posted from network threads. It then sleeps 50 ms so those threads can
        // post more, giving at most about 100 passes for 5000 ms.
        long end = System.currentTimeMillis() + millis;
        while ( !done.getAsBoolean() && System.currentTimeMillis() < end ) {
            shadowOf( Looper.getMainLooper() ).idle();
            Thread.sleep( 50 );
        }
    }

    private static void print( String line ) {
        System.out.println( "[example] " + line );
    }
}
