/*
 * Counts started activities to tell the listener when the app as a whole comes into use and when
 * it leaves use. Only start and stop events matter; the other lifecycle callbacks do nothing. It
 * hears these events once it is registered with an Application as activity lifecycle callbacks.
 */
package com.quadarix.livesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in use: active from the first started activity until the last one
 * stops.
 */
class ApplicationLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Hears when the app becomes active or inactive.
     */
    interface OnApplicationActiveListener {
        /**
         * Called when the app becomes active or inactive.
         * @param active true when the first activity started, false when the last one stopped
         */
        void onApplicationStateChanged( boolean active );
    }

    private final OnApplicationActiveListener listener;
    private int startedActivities;

    ApplicationLifecycleListener( OnApplicationActiveListener listener ) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted( Activity activity ) {
        // The post-increment compares the old count, so only the step from 0 to 1 reports active.
        // Starting A then B gives true once; stopping B brings 2 to 1 silently, and stopping A
        // brings 1 to 0 and reports false.
        if ( this.startedActivities++ == 0 ) {
            this.listener.onApplicationStateChanged( true );
        }
    }

    @Override
    public void onActivityStopped( Activity activity ) {
        if ( --this.startedActivities == 0 ) {
            this.listener.onApplicationStateChanged( false );
        }
    }

    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState ) { }

    @Override
    public void onActivityResumed( Activity activity ) { }

    @Override
    public void onActivityPaused( Activity activity ) { }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState ) { }

    @Override
    public void onActivityDestroyed( Activity activity ) { }
}
