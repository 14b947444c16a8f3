/*
 * Turns the HTTP answer to a state request into LiveUpdate objects, or into an error, and posts
 * the result to a LiveStateResultListener on the main looper, since OkHttp calls back on its own
 * threads.
 */
package com.quadarix.livesdk;

import android.os.Handler;
import android.os.Looper;

import com.quadarix.mapssdk.errors.MIError;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Receives the answer to a topic state request and hands the updates, or an error, to the
 * listener on the main looper.
 */
class TopicStateCallback implements Callback {
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    private final TopicStateRequest request;
    private final LiveStateResultListener listener;
    /**
     * The request the call was made with, kept so that every error names its URL.
     */
    private final Request contentRequest;

    TopicStateCallback( TopicStateRequest request, LiveStateResultListener listener, Request contentRequest ) {
        this.request = request;
        this.listener = listener;
        this.contentRequest = contentRequest;
    }

    @Override
    public void onResponse( Call call, Response response ) {
        // The body is closed on every path. A non-2xx status such as 500 becomes an error with
        // code 500. A read or parse failure here, or a network failure in onFailure, uses code 0.
        try ( ResponseBody body = response.body() ) {
            if ( response.isSuccessful() ) {
                report( this.request.parseStates( body.string() ), null );
            } else {
                report( null, TopicStateRequest.requestError( this.contentRequest, response.code(), "status " + response.code() ) );
            }
        } catch ( IOException | JSONException e ) {
            report( null, TopicStateRequest.requestError( this.contentRequest, 0, e.getMessage() ) );
        }
    }

    @Override
    public void onFailure( Call call, IOException e ) {
        report( null, TopicStateRequest.requestError( this.contentRequest, 0, e.getMessage() ) );
    }

    private void report( List<LiveUpdate> updates, MIError error ) {
        this.mainHandler.post( () -> this.listener.onResult( updates, error ) );
    }
}
