/*
 * Checks that a display made in landscape takes from the landscape queue only, leaving landscape
 * at 3 and portrait still at 4.
 */
package com.tapdaq;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static com.tapdaq.AdServerHarness.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InterstitialCountTest {

    @Test
    public void theCountFollowsTheDeviceOrientation() {
        Activity activity = activity();
        initializeAndWait(activity);

        // Turns the device so that the next display uses the landscape queue; the returned count
        // is not used.
        turnAndCount(ORIENTATION_LANDSCAPE);
        Tapdaq.tapdaq().displayInterstitial(activity);

        assertEquals(FULL - 1, turnAndCount(ORIENTATION_LANDSCAPE));
        assertEquals(FULL, turnAndCount(ORIENTATION_PORTRAIT));
    }
}
