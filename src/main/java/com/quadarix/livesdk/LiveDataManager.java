package com.quadarix.livesdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.quadarix.mapssdk.MPLocationSource;
import com.quadarix.mapssdk.QuadaRix;
import com.quadarix.mapssdk.URITemplate;
import com.quadarix.mapssdk.dbglog;
import com.quadarix.mapssdk.errors.MIError;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 *  Provides functionality for managing the Live Data connection
 *  and related live datasets.
 */
public class LiveDataManager implements ApplicationLifecycleListener.OnApplicationActiveListener, SubscriptionClientListener {
    private static final String logTag = LiveDataManager.class.getSimpleName();

    private OnReceivedLiveUpdateListener liveUpdateListener;
    private OnTopicSubscribedListener topicSubscribedListener;
    private OnTopicSubscribeErrorListener topicSubscribeErrorListener;
    private OnTopicUnsubscribedListener topicUnsubscribedListener;
    private OnTopicUnsubscribeErrorListener topicUnsubscribeErrorListener;
    private OnLiveDataManagerStateChangedListener stateListener;
    private OnErrorListener errorListener;

    private static boolean       initialized; // true if initialized
    /**
     * Replaced on every call to initialize; each constructed instance registers its own lifecycle
     * listener on the application, and the one it replaces is unregistered.
     */
    private static LiveDataManager instance;

    private boolean active;     // true while the connection should be kept alive.
    private boolean enabled;    // true when live data is enabled for application.
    private SubscriptionClient subscriptionClient = new MqttSubscriptionClient();
    /**
     * Highest last-modified timestamp of any published update; it only grows, and 0 means nothing
     * has been published yet, which isStale treats as stale.
     */
    private long lastModifiedTimestamp;

    /**
     * Produces the "since" value for state requests. Locale.ROOT keeps digits ASCII whatever the
     * device locale; the pattern has no zone, so the device default zone applies. SimpleDateFormat
     * is not thread-safe, so calls must not overlap.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);

    /**
     * Topics the client has confirmed. A topic enters only through onTopicSubscribed while it is
     * in pendingSubscriptions, and leaves only through onTopicUnsubscribed.
     */
    private final List<LiveTopicCriteria> subscribedTopics = new ArrayList<>();
    /**
     * Topics requested but not yet confirmed or rejected by the client.
     */
    private final List<LiveTopicCriteria> pendingSubscriptions = new ArrayList<>();
    private final List<LiveTopicCriteria> pendingUnsubscriptions = new ArrayList<>();
    /**
     * Newest update per concrete topic. The key is derived from each update, so one wildcard
     * criteria can fill many entries.
     */
    private final ConcurrentHashMap<LiveTopic, LiveUpdate> latestUpdates = new ConcurrentHashMap<>();
    /**
     * While non-empty, incoming live updates are buffered in latestUpdates instead of published.
     * Synchronized because state results arrive through asynchronous callbacks.
     */
    private final List<LiveTopicCriteria> pendingStateRequests = Collections.synchronizedList(new ArrayList<>());

    private ApplicationLifecycleListener lifecycleListener;

    /**
     * Private constructor
     * @param context  the application to register lifecycle callbacks on
     */
    private LiveDataManager(Application context) {
        lifecycleListener = new ApplicationLifecycleListener(this);
        // Set before any connect: subscribeTopic and requestTopicStates only request topic state
        // while the client has a listener.
        subscriptionClient.setSubscriptionListener(this);
        this.enabled = true;
        initialized = true;
        // Lifecycle events from every activity of the app reach onApplicationStateChanged through
        // this listener.
        context.registerActivityLifecycleCallbacks(lifecycleListener);
    }

    /**
     *  Initializes the {@code LiveDataManager}.
     *  @param context A reference to application context
     */
    @SuppressWarnings("unused")
    public static void initialize(Context context) {
        // Only an Application can register activity lifecycle callbacks; an Activity or other
        // context is rejected, not unwrapped.
        if (context instanceof Application) {
            if (instance != null) {
                ((Application) context).unregisterActivityLifecycleCallbacks(instance.lifecycleListener);
            }
            instance = new LiveDataManager((Application) context);
        } else {
            throw new IllegalArgumentException("Context must be Application");
        }
    }

    /**
     *  Retrieves singleton instance of {@code LiveDataManager}.
     *  @return the LiveDataManager instance.
     * @throws IllegalStateException in case the LiveDataManager was not initialized.
     */
    @SuppressWarnings("unused")
    public static LiveDataManager getInstance() {
        // The flag is set inside the constructor, so this only passes after initialize has built
        // an instance.
        if (!initialized) {
            throw new IllegalStateException("LiveDataManager hasn't been initialized yet");
        }
        return instance;
    }
//--------------------------------------------------------------------------------------------------

    /**
     * Gets the QuadaRix location source if it is a Live location source.
     * @return the QuadaRix Live location source, or null.
     */
    private static MPQuadaRixLiveLocationSource getQuadaRixLiveSource() {
        MPLocationSource locSource = QuadaRix.getQuadaRixLocationSource();
        // Any other location source, or none, gives null; callers then skip applying updates but
        // still notify their own listener.
        if (locSource instanceof MPQuadaRixLiveLocationSource) {
            return ( (MPQuadaRixLiveLocationSource) locSource );
        }
        return null;
    }

//----------------------------------------------------------------------------------------------------------------------

    /**
     * Subscribes to a Live Topic. The
     * {@link OnTopicSubscribedListener}, if set, will
     * be notified when a subscription has been successful.
     * In case of error the
     * {@link OnTopicSubscribeErrorListener} will be
     * called if set.
     *
     * When successfully activated the underlying
     * {@link SubscriptionClient} will start receiving
     * {@link LiveUpdate}s, which will trigger the
     * {@link OnReceivedLiveUpdateListener} whenever a
     * {@link LiveUpdate} is received.
     *
     * It is not required to set any listeners before
     * calling {@code subscribeTopic}.
     *
     * @param topic  the Live Topic to subscribe to (e.g. "dataset/1/3/UK/exampleID" for a specific location)
     */
    @SuppressWarnings("unused")
    public void subscribeTopic( final LiveTopicCriteria topic ) {

        // A topic already confirmed is not queued again, so its later confirmation leaves the
        // lists unchanged.
        if ( subscribedTopics.contains( topic ) == false ) {
            pendingSubscriptions.add( topic );
        }
        // Marks the manager active and connects if needed before the subscribe is sent.
        connectClient();

        try {
            if (subscriptionClient.getSubscriptionListener() != null) {

                // Registered before the subscribe below so that live updates arriving ahead of the
                // state response are buffered, not published. Added only once for repeated calls
                // with the same topic.
                if (!pendingStateRequests.contains(topic)) {
                    pendingStateRequests.add(topic);
                }

                // Request the current state of the topic, passed as a URL query parameter
                String topicString = topic.topicString();
                TopicStateRequest request = new TopicStateRequest();
                // The result path clears this topic's pending state entry and publishes the buffer
                // once no request remains.
                LiveStateResultListener listener = (updates, error) -> onTopicStateReceived( topic, updates, error );

                // Setup GET request to topic state service
                HashMap<String, String> params = new HashMap<>(2);

                URITemplate urit = new URITemplate();
                String topicUrl = "";
                try {
                    // The topic contains "/" and may hold the wildcards "+" and "#"; unencoded,
                    // "#" would start a URL fragment and "+" would be read as a space.
                    topicUrl = URLEncoder.encode(topicString, StandardCharsets.UTF_8.displayName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.put("topic", topicUrl);
                urit.setTemplate(TopicStateRequest.apiBase() + "/api/state?topic={topic}");
                String reqUrl = urit.generate(params);
                Request contentRequest = new Request.Builder().url(reqUrl).build();

                // Call and read each time out after 100 seconds. enqueue returns at once; the
                // callback runs later on an OkHttp worker thread.
                OkHttpClient httpClient = new OkHttpClient.Builder().callTimeout(100, TimeUnit.SECONDS).readTimeout(100, TimeUnit.SECONDS).build();
                httpClient.newCall(contentRequest).enqueue(new TopicStateCallback(request, listener, contentRequest));
            }

            // Sent right after the state request is queued, so the two responses can arrive in
            // either order.
            subscriptionClient.subscribeTopic(topic);
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
            if ( this.topicSubscribeErrorListener != null ) {
                this.topicSubscribeErrorListener.onTopicSubscribeError(new MIError(6002, ex.getMessage()), topic);
            }
        }
    }

    /**
     * Resubscribes to all the LiveDataManager subscribed topics.
     */
	private void resubscribeSubscribed(){

		// Resubscribe to all underlying topic subscriptions
		this.subscribeTopicsAndConnect(new ArrayList<>(this.subscribedTopics), false);
	}

    /**
     * Unsubscribes from a Live Topic.
     *
     * @param topic	the Live Topic to unsubscribe from
     */
    @SuppressWarnings("unused")
    public void unsubscribeTopic( final LiveTopicCriteria topic ) {
        // Only confirmed topics can be unsubscribed; a topic still pending is ignored.
        if ( this.subscribedTopics.contains(topic) ) {
            // The topic leaves subscribedTopics only when the client confirms through
            // onTopicUnsubscribed.
            this.pendingUnsubscriptions.add( topic );
            try {
                subscriptionClient.unsubscribeTopic(topic);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                if ( this.topicUnsubscribeErrorListener != null )
                    this.topicUnsubscribeErrorListener.onTopicUnsubscribeError( new MIError(6003, ex.getMessage()), topic);
            }
        }
    }

    @Override
    public void onTopicSubscribed(LiveTopicCriteria topic) {
        // A confirmation for a topic that was not pending, such as a resubscribe of a confirmed
        // topic, moves nothing but still notifies.
        if (this.pendingSubscriptions.contains(topic)) {
            this.pendingSubscriptions.remove(topic);
            this.subscribedTopics.add(topic);
        }

        notifyTopicSubscribed(topic);
    }

    @Override
    public void onTopicSubscribeError(MIError error, LiveTopicCriteria topic) {
        // A rejected topic never reaches subscribedTopics, so it is not resubscribed later.
        this.pendingSubscriptions.remove(topic);
        if (this.topicSubscribeErrorListener != null) {
            this.topicSubscribeErrorListener.onTopicSubscribeError( error, topic);
        }
    }

    @Override
    public void onTopicUnsubscribed(LiveTopicCriteria topic) {
        this.pendingUnsubscriptions.remove( topic );
        this.subscribedTopics.remove( topic );

        // The disconnect only happens while the app is inactive; see scheduleDisconnect.
        if ( this.subscribedTopics.size() == 0 ) {
            scheduleDisconnect();
        }

        if ( this.topicUnsubscribedListener != null ) {
            this.topicUnsubscribedListener.onTopicUnsubscribed( topic );
        }
    }

    @Override
    public void onTopicUnsubscribeError(MIError error, LiveTopicCriteria topic) {
        this.pendingUnsubscriptions.remove( topic );
        if (this.topicUnsubscribeErrorListener != null) {
            this.topicUnsubscribeErrorListener.onTopicUnsubscribeError(error, topic);
        }
    }

    /**
     *  Get a list of {@link LiveTopicCriteria}s that are currently subscribed to by
     *  the {@code LiveDataManager}.
     *  @return  a List of {@link LiveTopicCriteria}s currently subscribed to by the {@code LiveDataManager}.
     */
    @SuppressWarnings("unused")
	public List<LiveTopicCriteria> getSubscribedTopics() {
        // The internal list itself is returned; changes by the caller alter what counts as
        // subscribed and what gets resubscribed.
        return this.subscribedTopics;
    }
//----------------------------------------------------------------------------------------------------------------------

    @Override
    public void onSubscriptionClientStateChanged(SubscriptionClientState state) {
        if (this.stateListener != null) {
            switch (state) {
                case CONNECTING:
                    this.stateListener.onLiveDataManagerStateChanged(LiveDataManagerState.CONNECTING);
                    break;

                case CONNECTED:
                    this.stateListener.onLiveDataManagerStateChanged(LiveDataManagerState.CONNECTED);
                    break;

                case DISCONNECTED:
                    this.stateListener.onLiveDataManagerStateChanged(LiveDataManagerState.DISCONNECTED);
                    break;

                case DISCONNECTING:
                    this.stateListener.onLiveDataManagerStateChanged(LiveDataManagerState.DISCONNECTING);
                    break;
            }
        }
    }

    /**
     * Checks the connected state of the underlying {@link SubscriptionClient}
     * returns the most fitting state.
     *
     * @return the current LiveDataManager state.
     */
    @SuppressWarnings("unused")
    public LiveDataManagerState getLiveDataManagerState() {
        // Derived, not tracked: while disconnected, any confirmed topic reads as CONNECTING, while
        // topics that are only pending read as DISCONNECTED.
        if (subscriptionClient.isConnected()) {
            return LiveDataManagerState.CONNECTED;
        }
        else if(!subscriptionClient.isConnected() &&  !subscribedTopics.isEmpty()) {
            return LiveDataManagerState.CONNECTING;
        }
        else {
            return LiveDataManagerState.DISCONNECTED;
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    @Override
    public void onError(MIError error) {
        // Listeners hear of the error before any retry.
        if (this.errorListener != null) {
            errorListener.onError( error );
        }

        // Retry connecting on connection errors while active
        if ( ( error.code == 6000
                || error.code == 6001 ) && active )
        {
            try {
                // Blocks the thread that delivered the error for 2 seconds before reconnecting. No
                // retry happens while the app is inactive.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                connectClient();
            } catch (Exception ex) {
                ex.printStackTrace();
                if ( this.errorListener != null )
                    this.errorListener.onError(new MIError(6001, "Could not connect to Live Data"));
            }
        }
    }

    /**
     * Triggered when the managed {@link SubscriptionClient} receives a {@link LiveUpdate} for a given {@link LiveTopic}.
     * When the initial TopicState request is still pending, the received Live Update is stored and only published
     * when the request completes.
     * @param topic The Live Topic which the Live Update is for.
     * @param update The LiveUpdate received by the {@link SubscriptionClient}.
     */
    @Override
    public void onLiveUpdateReceived(LiveTopic topic, LiveUpdate update) {
        // Buffering applies while a state request for any topic is outstanding, not only for this
        // one.
        if (pendingStateRequests.size() > 0) {
            // An update older than the buffered one for the same topic is dropped; an equal
            // timestamp replaces it.
            if (latestUpdates.containsKey(topic) && latestUpdates.get(topic).getLastModifiedTimestamp() > update.getLastModifiedTimestamp()) {
                return;
            }
            latestUpdates.put(topic, update);
        }
        if (pendingStateRequests.size() == 0) {
            MPQuadaRixLiveLocationSource liveSource = getQuadaRixLiveSource();
            if (liveSource != null) {
                List<LiveUpdate> updates = new ArrayList<>(1);
                updates.add(update);
                liveSource.applyLiveUpdates(updates);
            }
            // Only published updates advance the timestamp; buffered ones advance it when they are
            // published.
            updateLastModifiedTimestamp(update.getLastModifiedTimestamp());

            // Notified even when no live location source is present.
            if (this.liveUpdateListener != null) {
                this.liveUpdateListener.onLiveUpdateReceived(topic, update);
            }
        }
    }

    /**
     * Publishes a notification of Topic subscription successfully.
     * @param topic The topic that was subscribed.
     */
    private void notifyTopicSubscribed(LiveTopicCriteria topic) {
        // Called from both the client confirmation and the state result. Fires only when the topic
        // is no longer awaiting confirmation and has no buffered update under this key, so the
        // listener may hear about one topic from both paths.
        if (!latestUpdates.containsKey(topic) && !pendingSubscriptions.contains(topic)) {
            if (this.topicSubscribedListener != null) {
                this.topicSubscribedListener.onTopicSubscribed(topic);
            }
        }
    }

    /**
     * Publishes the buffered LiveUpdates to the QuadaRix Live Data Source and to the LiveUpdate Listener.
     */
    private void publishLatestUpdates() {
        List<LiveUpdate> publishedUpdates = new ArrayList<>(latestUpdates.values());

        MPQuadaRixLiveLocationSource liveSource = getQuadaRixLiveSource();
        if (liveSource != null) {
            liveSource.applyLiveUpdates(publishedUpdates);
        }
        for (LiveUpdate update : publishedUpdates) {
            updateLastModifiedTimestamp(update.getLastModifiedTimestamp());
        }
        if (liveUpdateListener != null) {
            for (Map.Entry<LiveTopic, LiveUpdate> update : latestUpdates.entrySet()) {
                liveUpdateListener.onLiveUpdateReceived(update.getKey(), update.getValue());
            }
        }
        // Emptied once published, so a later state result cannot send these older updates again.
        latestUpdates.clear();
    }

    /**
     *  Set the supplied callback listener on the LiveDataManager in order to receive
     *  notification about received LiveUpdate events.
     *  @param listener  the listener to use
     */
    @SuppressWarnings("unused")
    public void setOnReceivedLiveUpdateListener(OnReceivedLiveUpdateListener listener) {
        this.liveUpdateListener = listener;
    }

    /**
     *  Set the supplied callback listener on the LiveDataManager in order to receive notification
     *  about when the inititial state of a subscribed dataset has been received.
     *  @param listener  the listener to use
     */
    @SuppressWarnings("unused")
    public void setOnTopicSubscribedListener(OnTopicSubscribedListener listener) {
        this.topicSubscribedListener = listener;
    }

    /**
     *  Set the supplied callback listener on the LiveDataManager in order to recieve notification
     *  about when a Live Topic subscription attempt has failed.
     *  @param listener  the listener to use
     */
    @SuppressWarnings("unused")
    public void setOnTopicSubscribeErrorListener(OnTopicSubscribeErrorListener listener) {
        this.topicSubscribeErrorListener = listener;
    }

    /**
     *  Set the supplied callback listener on the LiveDataManager in order to receive notification
     *  about when a Live Topic has been unsubscribed from.
     *  @param listener  the listener to use
     */
    @SuppressWarnings("unused")
    public void setOnTopicUnsubscribedListener(OnTopicUnsubscribedListener listener) {
        this.topicUnsubscribedListener = listener;
    }

    /**
     *  Set the supplied callback listener on the LiveDataManager in order to recieve notification
     *  about when a Live Topic unsubscription attempt has failed.
     *  @param listener  the listener to use
     */
    @SuppressWarnings("unused")
    public void setOnTopicUnsubscribeErrorListener(OnTopicUnsubscribeErrorListener listener) {
        this.topicUnsubscribeErrorListener = listener;
    }

    /**
     * Set the supplied callback listener on the LiveDataManager in order to receive notifications
     * about when the internal state has changed.
     *
     * @param listener The State Changed Listener to be triggered.
     */
    @SuppressWarnings("unused")
    public void setOnLiveDataManagerStateChangedListener(OnLiveDataManagerStateChangedListener listener) {
        this.stateListener = listener;
    }

    /**
     *  Set the supplied callback listener on the LiveDataManager in order to receive notification
     *  about any errors that may have occurred.
     *  @param listener  the listener to use
     */
    @SuppressWarnings("unused")
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Checks if a timestamp should be considered stale when connecting to the Subscription Client.
     * If the timestamp is not initialized or the difference between that and the current time is greater than 10 minutes,
     * it should be considered stale.
     *
     * @return True if the timestamp should be considered stale, false otherwise.
     */
    private boolean isStale() {
        // Zero or negative means nothing has been published yet, which forces a reset connect.
        if (lastModifiedTimestamp <= 0) {
            return true;
        }
        // The timestamp is scaled from seconds to milliseconds; the limit is 10 × 60000 = 600000
        // ms. Example: a timestamp 700 seconds old gives 700000 ms, which is stale.
        return (System.currentTimeMillis() - (lastModifiedTimestamp * 1000)) > (10 * 60000);
    }

    /**
     * Handles reconnection of the managed {@link SubscriptionClient}.
     */
    private void connectClient() {
        try {
            // Set before connecting, so the manager counts as active even when the connect throws.
            active = true;
            // An already connected client is left alone, without a resubscribe.
            if(!subscriptionClient.isConnected()) {
                // A stale or missing timestamp connects with a reset and skips the resubscribe;
                // otherwise confirmed topics are resubscribed and ask only for changes since the
                // timestamp.
                boolean forceReset = isStale();
                subscriptionClient.connect(forceReset);
                if(!forceReset) {
                    resubscribeSubscribed();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (this.errorListener != null) {
                this.errorListener.onError(new MIError(6001, "Could not connect to Live Data"));
            }
        }
    }

    /**
     * Schedules a disconnect of the {@link SubscriptionClient}.
     */
    private void scheduleDisconnect() {
        // Does nothing while active. new Handler() binds to the calling thread's Looper, so this
        // must run on a thread that has one, or it throws.
        if(!active) {
            // Defer the disconnect to a later pass of the current thread's looper
            new Handler().post(this::disconnectClient);
        }
    }

    /**
     * Handles disconnecting the managed {@link SubscriptionClient}.
     */
    private void disconnectClient() {
        try {
            subscriptionClient.disconnect();
        } catch (Exception ex) {
            if (this.errorListener != null)
                this.errorListener.onError(new MIError(10, "Could not disconnect to Live Data"));
            ex.printStackTrace();
        }
    }

    /**
     * Gets the initial state for the provided topics.
     *
     * @param topics The topics to retrieve states for.
     */
    private void requestTopicStates(List<LiveTopicCriteria> topics, boolean forceReset) {
        // Without a client listener no request is made and nothing is marked pending, so live
        // updates keep publishing directly.
        if (subscriptionClient.getSubscriptionListener() == null) {
            return;
        } for(LiveTopicCriteria topic : topics) {
            if(!pendingStateRequests.contains(topic)) {
                pendingStateRequests.add(topic);
            }
        }
        List<String> topicStrings = new ArrayList<>();
        for(LiveTopicCriteria topic: topics) {
            topicStrings.add(topic.topicString());
        }

        // Pass the last known modified timestamp as "since" unless a reset is forced
        String since = null;
        // A forced reset, or no timestamp yet, omits "since" and so requests the full state.
        if(!forceReset && lastModifiedTimestamp > 0) {
            since = dateFormat.format(new Date(lastModifiedTimestamp * 1000));
        }

        TopicStateRequest request = new TopicStateRequest();
        // All topics go in one request; a failure fails every topic in the batch.
        request.requestStates(topicStrings, since, (updates, error) -> onTopicsStateReceived( topics, updates, error ));
    }

    /**
     * Sets the LiveUpdate modified timestamp to the provided value.
     * @param timestamp The modified timestamp to update to.
     */
    private void updateLastModifiedTimestamp(long timestamp) {
        // Older or equal timestamps are ignored, so the value never moves backwards.
        if(timestamp > lastModifiedTimestamp) {
            lastModifiedTimestamp = timestamp;
        }
    }

    @Override
    public void onApplicationStateChanged(boolean active) {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(logTag, "ApplicationStateChanged active: " + active);
        }
        // Without an underlying client nothing changes, not even the active flag.
        if(subscriptionClient != null) {
            if(subscriptionClient.hasClient()) {
                // Becoming active before QuadaRix is initialized is handled as going inactive.
                if(active && QuadaRix.isInitialized()) {
                    this.active = true;
                    this.connectClient();
                    // connectClient does nothing when already connected, so this resubscribe is
                    // what refreshes topic state on returning to the foreground.
                    this.resubscribeSubscribed();
                } else {
                    // Cleared first because scheduleDisconnect only acts while inactive.
                    this.active = false;
                    scheduleDisconnect();
                }
            }
        }
    }

    /**
     * Gets the list of active Live Data from the Live API.
     * @param listener Listener to be triggered when list has been retrieved.
     */
    @SuppressWarnings("unused")
    public void getActiveLiveData(OnActiveLiveDataResultListener listener) {
        TopicStateRequest request = new TopicStateRequest();
        String url = TopicStateRequest.apiBase() + "/api/livedata/details/" + QuadaRix.getAPIKey();
        Request contentRequest = new Request.Builder().url(url).build();
        // Default OkHttp timeouts apply here, unlike the 100 second ones for topic state; the
        // result arrives asynchronously through ActiveLiveDataCallback.
        OkHttpClient httpClient = new OkHttpClient.Builder().build();
        httpClient.newCall(contentRequest).enqueue(new ActiveLiveDataCallback(request, listener));
    }

    private void subscribeTopicsAndConnect(List<LiveTopicCriteria> topics, boolean forceReset) {
        for (LiveTopicCriteria topic : topics) {
            if (!subscribedTopics.contains(topic)) {
                pendingSubscriptions.add(topic);
            }
        }
        // Marks the manager active before subscribing, which keeps scheduleDisconnect from acting.
        connectClient();
        try {
            // State is requested before subscribing so live updates arriving early are buffered.
            requestTopicStates(topics, forceReset);
            for(LiveTopicCriteria topic : topics) {
                subscriptionClient.subscribeTopic(topic);
            }
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Subscribes to live topics
     * @param topics The topics to be subscribed
     */
    public void subscribeTopics(List<LiveTopicCriteria> topics) {
        // Always forces a reset, so the full state is requested rather than changes since the last
        // timestamp.
        subscribeTopicsAndConnect(topics, true);
    }

    private void onTopicsStateReceived( List<LiveTopicCriteria> topics, List<LiveUpdate> updates, MIError err ) {
        if (err != null) {
            // On error every topic in the batch fails: its pending state entry is dropped, a
            // confirmed topic is unsubscribed, and the error listener gets code 6002.
            for(LiveTopicCriteria topic: topics) {
                pendingStateRequests.remove(topic);
                if (subscribedTopics.contains( topic )) {
                    unsubscribeTopic( topic );
                }
                onTopicSubscribeError(new MIError(6002, "Failed to subscribe to topic"), topic );
            }
        } else {
            for ( LiveUpdate update : updates ) {
                LiveTopic liveTopic = LiveTopicUtils.generateLiveUpdateTopicFromLiveUpdate( update );
                // Keeps the newer of buffered and fetched update per topic; on equal timestamps
                // the fetched one wins.
                if(!latestUpdates.containsKey(liveTopic) || (latestUpdates.get(liveTopic).getLastModifiedTimestamp() <= update.getLastModifiedTimestamp())) {
                    latestUpdates.put(liveTopic, update);
                }
            }
            // Pending entries are cleared only after the merge, so the publish below includes
            // these results.
            for(LiveTopicCriteria topic: topics) {
                pendingStateRequests.remove(topic);
                notifyTopicSubscribed(topic);
            }
            // Publishes only when no request from any batch or single subscribe is still
            // outstanding.
            if(pendingStateRequests.size() == 0) {
                publishLatestUpdates();
            }
        }
    }

    /**
     * Single topic counterpart of onTopicsStateReceived used by subscribeTopic, with the same
     * merge, notify and publish rules.
     */
    private void onTopicStateReceived(LiveTopicCriteria topic, List<LiveUpdate> updates, MIError err ) {
        if (err != null) {
            pendingStateRequests.remove(topic);
            if (subscribedTopics.contains( topic )) {
                unsubscribeTopic( topic );
            }
            onTopicSubscribeError(new MIError(6002, "Failed to subscribe to topic"), topic );
        } else {
            for ( LiveUpdate update : updates ) {
                LiveTopic liveTopic = LiveTopicUtils.generateLiveUpdateTopicFromLiveUpdate( update );
                if(!latestUpdates.containsKey(liveTopic) || (latestUpdates.get(liveTopic).getLastModifiedTimestamp() <= update.getLastModifiedTimestamp())) {
                    latestUpdates.put(liveTopic, update);
                }
            }
            pendingStateRequests.remove(topic);
            notifyTopicSubscribed(topic);
            if(pendingStateRequests.size() == 0) {
                publishLatestUpdates();
            }
        }
    }
//---------------------------------------------------------------------------------------------------
}
