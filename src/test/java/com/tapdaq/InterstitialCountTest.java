package com.tapdaq;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.StandInAdServer;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static com.tapdaq.AdServerHarness.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InterstitialCountTest {

    @Test
    public void theCountFollowsTheDeviceOrientation() {
        Activity activity = activity();
        Tapdaq.tapdaq().initialize(APPLICATION_ID, CLIENT_KEY, activity);
        int full = 1 + StandInAdServer.CAMPAIGNS_PER_FETCH;
        waitUntil("both queues are full", () -> turnAndCount(ORIENTATION_PORTRAIT) == full && turnAndCount(ORIENTATION_LANDSCAPE) == full);

        turnAndCount(ORIENTATION_LANDSCAPE);
        Tapdaq.tapdaq().displayInterstitial(activity);

        assertEquals(full - 1, turnAndCount(ORIENTATION_LANDSCAPE));
        assertEquals(full, turnAndCount(ORIENTATION_PORTRAIT));
    }
}
