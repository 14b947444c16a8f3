/*
 * Turns the HTTP answer to a live data details request into a list of domain types, or into an
 * error naming the request's URL, and hands either to an OnActiveLiveDataResultListener. OkHttp
 * calls onResponse or onFailure on its own thread, so every outcome goes through report, which
 * posts the listener call to the main looper. The listener always gets exactly one non-null
 * argument.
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
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Receives the answer to a live data details request and hands the domain types, or an error, to
 * the listener on the main looper.
 */
class ActiveLiveDataCallback implements Callback {
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    private final TopicStateRequest request;
    private final OnActiveLiveDataResultListener listener;

    ActiveLiveDataCallback( TopicStateRequest request, OnActiveLiveDataResultListener listener ) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onResponse( Call call, Response response ) {
        // try-with-resources closes the body on every path, including errors. A non-2xx status
        // such as 404 becomes an error with code 404 and reason "status 404". A read or JSON
        // failure uses code 0.
        try ( ResponseBody body = response.body() ) {
            if ( response.isSuccessful() ) {
                report( this.request.parseDomainTypes( body.string() ), null );
            } else {
                report( null, TopicStateRequest.requestError( call.request(), response.code(), "status " + response.code() ) );
            }
        } catch ( IOException | JSONException e ) {
            report( null, TopicStateRequest.requestError( call.request(), 0, e.getMessage() ) );
        }
    }

    @Override
    public void onFailure( Call call, IOException e ) {
        report( null, TopicStateRequest.requestError( call.request(), 0, e.getMessage() ) );
    }

    private void report( List<String> domainTypes, MIError error ) {
        this.mainHandler.post( () -> this.listener.onResult( domainTypes, error ) );
    }
}
