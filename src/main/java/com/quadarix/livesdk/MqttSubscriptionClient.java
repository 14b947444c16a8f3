/*
 * Carries the live data connection over Paho's asynchronous MQTT client. connect and disconnect
 * block until the broker answers, while subscribe and unsubscribe return at once and report
 * through action listeners. Paho calls back on its own threads, so every report to the
 * SubscriptionClientListener is posted to the main looper, and the listener field is read when the
 * posted call runs, not when it is posted. Incoming messages become LiveUpdate objects tied to the
 * topic they were delivered on. A listener must be set before connect, since the first posted call
 * dereferences it.
 */
package com.quadarix.livesdk;

import android.os.Handler;
import android.os.Looper;

import com.quadarix.mapssdk.errors.MIError;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * {@link SubscriptionClient} over Paho's MQTT client. The broker comes from the system property
 * {@code livesdk.broker} when the first connect creates the client. Every listener call is posted
 * to the main looper.
 */
class MqttSubscriptionClient implements SubscriptionClient, MqttCallback {
    private static final int QOS = 1;
    /**
     * The MQTT SUBACK return code for a failed subscription, seen as the granted QoS of the topic.
     */
    private static final int SUBSCRIPTION_REFUSED = 0x80;
    private static final long CONNECT_TIMEOUT_MILLIS = 30000;

    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    private SubscriptionClientListener listener;
    private MqttAsyncClient client;

    @Override
    public void setSubscriptionListener( SubscriptionClientListener listener ) {
        this.listener = listener;
    }

    @Override
    public SubscriptionClientListener getSubscriptionListener() {
        return this.listener;
    }

    @Override
    public boolean hasClient() {
        return this.client != null;
    }

    @Override
    public boolean isConnected() {
        return this.client != null && this.client.isConnected();
    }

    @Override
    public void connect( boolean forceReset ) throws MqttException {
        // The client is made once, on the first connect, and reads livesdk.broker at that moment.
        // Later connects reuse it, so changing the property afterwards has no effect. Memory
        // persistence keeps in-flight message state only in this process.
        if ( this.client == null ) {
            String broker = System.getProperty( "livesdk.broker", "ssl://liveapi.example:8883" );
            this.client = new MqttAsyncClient( broker, MqttAsyncClient.generateClientId(), new MemoryPersistence() );
            this.client.setCallback( this );
        }
        post( () -> this.listener.onSubscriptionClientStateChanged( SubscriptionClientState.CONNECTING ) );
        MqttConnectOptions options = new MqttConnectOptions();
        // With forceReset true the broker starts a clean session and drops earlier subscriptions;
        // false asks it to resume the session of this client id.
        options.setCleanSession( forceReset );
        // Blocks the calling thread for up to 30 seconds. If connect throws, CONNECTED is never
        // posted after the CONNECTING above.
        this.client.connect( options ).waitForCompletion( CONNECT_TIMEOUT_MILLIS );
        post( () -> this.listener.onSubscriptionClientStateChanged( SubscriptionClientState.CONNECTED ) );
    }

    @Override
    public void disconnect() throws MqttException {
        post( () -> this.listener.onSubscriptionClientStateChanged( SubscriptionClientState.DISCONNECTING ) );
        // Waits with no time limit of its own for the broker to close the connection.
        this.client.disconnect().waitForCompletion();
        post( () -> this.listener.onSubscriptionClientStateChanged( SubscriptionClientState.DISCONNECTED ) );
    }

    @Override
    public void subscribeTopic( LiveTopicCriteria topic ) throws MqttException {
        this.client.subscribe( topic.topicString(), QOS, null, new IMqttActionListener() {
            @Override
            public void onSuccess( IMqttToken token ) {
                // Only one topic was subscribed, so the granted QoS array has one entry. A refusal
                // arrives as a success token and is turned into a subscribe error here.
                if ( token.getGrantedQos()[0] == SUBSCRIPTION_REFUSED ) {
                    subscribeFailed( topic, "Subscription refused for " + topic.topicString() );
                } else {
                    post( () -> listener.onTopicSubscribed( topic ) );
                }
            }

            @Override
            public void onFailure( IMqttToken token, Throwable exception ) {
                subscribeFailed( topic, exception.getMessage() );
            }
        } );
    }

    private void subscribeFailed( LiveTopicCriteria topic, String message ) {
        post( () -> this.listener.onTopicSubscribeError( new MIError( 6002, message ), topic ) );
    }

    @Override
    public void unsubscribeTopic( LiveTopicCriteria topic ) throws MqttException {
        this.client.unsubscribe( topic.topicString(), null, new IMqttActionListener() {
            @Override
            public void onSuccess( IMqttToken token ) {
                post( () -> listener.onTopicUnsubscribed( topic ) );
            }

            @Override
            public void onFailure( IMqttToken token, Throwable exception ) {
                post( () -> listener.onTopicUnsubscribeError( new MIError( 6003, exception.getMessage() ), topic ) );
            }
        } );
    }

    @Override
    public void connectionLost( Throwable cause ) {
        // Both calls run in one posted task, so the listener sees DISCONNECTED before the error.
        post( () -> {
            this.listener.onSubscriptionClientStateChanged( SubscriptionClientState.DISCONNECTED );
            this.listener.onError( new MIError( 6000, "Connection to Live Data lost" ) );
        } );
    }

    @Override
    public void messageArrived( String mqttTopic, MqttMessage message ) {
        try {
            // The payload is read as UTF-8 JSON. The LiveTopic comes from the topic the message
            // was delivered on, not from the topic field inside the payload.
            LiveUpdate update = new LiveUpdate( new JSONObject( new String( message.getPayload(), StandardCharsets.UTF_8 ) ) );
            LiveTopic topic = new LiveTopic( mqttTopic );
            post( () -> this.listener.onLiveUpdateReceived( topic, update ) );
        } catch ( JSONException e ) {
            // A malformed payload is dropped; throwing here would make Paho close the connection.
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete( IMqttDeliveryToken token ) {
        // Only receives; nothing is published.
    }

    private void post( Runnable call ) {
        this.mainHandler.post( call );
    }
}
