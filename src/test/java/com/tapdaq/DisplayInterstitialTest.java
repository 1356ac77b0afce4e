/*
 * Follows one display end to end. A null context shows nothing, while a display with the activity
 * shows an InterstitialDialog and takes one interstitial from the portrait queue. Its impression
 * reaches the server with campaign-1's ids, and once the queue runs low a portrait /more fetch
 * refills it to FULL.
 */
package com.tapdaq;

import android.app.Activity;
import android.app.Dialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.StandInAdServer;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static com.tapdaq.AdServerHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayInterstitialTest {

    @Test
    public void displayShowsTheNextInterstitialSendsItsImpressionAndFetchesMoreWhenRunningLow() {
        Activity activity = activity();
        initializeAndWait(activity);

        // No dialog has been shown before this call, so null here means a null context shows
        // nothing.
        assertNull(display(null));

        Dialog dialog = display(activity);
        assertTrue(dialog instanceof InterstitialDialog && dialog.isShowing());
        // 4 - 1 = 3 portrait interstitials are left.
        assertEquals(FULL - 1, turnAndCount(ORIENTATION_PORTRAIT));
        waitUntil("the impression arrived", () -> requests("/v1/analytics/impression").size() == 1);
        // The first portrait fetch served campaigns 1 to 3, and the queue keeps the first.
        StandInAdServer.Request impression = requests("/v1/analytics/impression").get(0);
        assertEquals("campaign-1", impression.parameters.get("campaignId"));
        assertEquals("creative-1", impression.parameters.get("creativeId"));
        assertEquals(BASIC_AUTH, impression.authorization);

        // Three left: no fetch; two left: the next display fetches more portrait ones.
        String more = "/v1/interstitials/" + CONSUMER_ID + "/more";
        Tapdaq.tapdaq().displayInterstitial(activity);
        Tapdaq.tapdaq().displayInterstitial(activity);
        // The two displays leave 3 - 2 = 1, and the fetched batch of three brings the count back
        // to 4.
        waitUntil("more portrait interstitials arrived", () -> turnAndCount(ORIENTATION_PORTRAIT) == FULL);
        List<StandInAdServer.Request> fetches = requests(more);
        // Initialization made one /more fetch per orientation, so this third one is the refill.
        assertEquals(3, fetches.size());
        assertEquals("portrait", fetches.get(2).parameters.get("orientation"));
    }
}
