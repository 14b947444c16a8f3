/*
 * Checks the order LiveDataManager needs: getInstance fails before any initialize, initialize
 * accepts only an Application, and a refused call leaves no instance behind.
 */
package com.quadarix.livesdk;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

/**
 * Alone in its class, so that it runs in a JVM where LiveDataManager was never initialized.
 */
@RunWith( RobolectricTestRunner.class )
public class LiveDataManagerInitializeTest {

    @Test
    public void initializeNeedsApplicationAndGetInstanceNeedsInitialize() {
        assertThrows( IllegalStateException.class, LiveDataManager::getInstance );
        Activity activity = Robolectric.buildActivity( Activity.class ).get();
        // An Activity is a Context too, but the test expects it refused; only the Application
        // passes.
        assertThrows( IllegalArgumentException.class, () -> LiveDataManager.initialize( activity ) );
        // The refused call must not have created an instance.
        assertThrows( IllegalStateException.class, LiveDataManager::getInstance );

        LiveDataManager.initialize( RuntimeEnvironment.getApplication() );
        assertNotNull( LiveDataManager.getInstance() );
    }
}
