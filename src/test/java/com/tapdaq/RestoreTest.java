/*
 * Checks that a library instance that was never initialized restores itself from the "tapdaq"
 * preferences on display. With nothing saved it does nothing. With saved values the first display
 * still shows nothing, the next one fetches with the saved credentials, device id and orientation,
 * and a later display shows a dialog.
 */
package com.tapdaq;

import android.app.Activity;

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
public class RestoreTest {

    @Test
    public void displayRestoresAKilledInstanceFromItsPreferencesAndTheNextCallsFetchAndDisplay() {
        Activity activity = activity();
        // The first call on an instance that was never initialized; the display after it checks
        // the result of both.
        Tapdaq.tapdaq().displayInterstitial(activity);
        assertNull("nothing saved, nothing restored", display(activity));
        assertTrue(server.requests().isEmpty());

        // What initialize saved before the process was killed, on a device since given another id.
        activity.getSharedPreferences("tapdaq", 0).edit()
                .putString("applicationId", APPLICATION_ID)
                .putString("clientKey", CLIENT_KEY)
                .putString("consumerId", "saved-device")
                .putString("orientationSupport", "PORTRAIT")
                .commit();
        assertNull(display(activity));
        assertTrue(server.requests().isEmpty());

        Tapdaq.tapdaq().displayInterstitial(activity);
        // Only a /more fetch is made, so the queue holds 3 = CAMPAIGNS_PER_FETCH rather than FULL.
        waitUntil("interstitials arrived", () -> turnAndCount(ORIENTATION_PORTRAIT) == StandInAdServer.CAMPAIGNS_PER_FETCH);
        // A restored instance sends no activation and no bootup, only this one portrait fetch.
        assertEquals(1, server.requests().size());
        // The saved id, not the device's ANDROID_ID, names the device in the path.
        StandInAdServer.Request fetch = requests("/v1/interstitials/saved-device/more").get(0);
        assertEquals("portrait", fetch.parameters.get("orientation"));
        assertEquals(BASIC_AUTH, fetch.authorization);

        assertTrue(display(activity).isShowing());
    }
}
