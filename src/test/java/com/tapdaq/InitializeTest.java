/*
 * Checks initialization as a whole. Activation with the device id comes first, then bootup, then a
 * first batch and a /more batch for each orientation, all with the same credentials. The settings
 * end up saved in the "tapdaq" preferences.
 */
package com.tapdaq;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.StandInAdServer;

import static com.tapdaq.AdServerHarness.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeActivatesBootsUpAndFillsBothQueues() {
        Activity activity = activity();
        // The application id is null here; the assertions below show that this call sent no
        // request.
        Tapdaq.tapdaq().initialize(null, CLIENT_KEY, activity);

        initializeAndWait(activity);

        // The call with a null key sent nothing: activation comes first.
        assertEquals(Arrays.asList("POST /v1/activate/sdk", "POST /v1/analytics/bootup"), paths().subList(0, 2));
        assertEquals(CONSUMER_ID, server.requests().get(0).parameters.get("consumerId"));
        for (StandInAdServer.Request request : server.requests()) {
            assertEquals(BASIC_AUTH, request.authorization);
        }
        for (String orientation : Arrays.asList("portrait", "landscape")) {
            for (String path : Arrays.asList("/v1/interstitials/" + CONSUMER_ID, "/v1/interstitials/" + CONSUMER_ID + "/more")) {
                // Exactly one of each: two fetch paths for each of two orientations, four GETs in
                // all.
                assertEquals(1, requests(path).stream().filter(r -> orientation.equals(r.parameters.get("orientation"))).count());
            }
        }

        // Mode 0 is private mode; RestoreTest writes these same four keys to bring back a killed
        // instance.
        SharedPreferences saved = activity.getSharedPreferences("tapdaq", 0);
        assertEquals(APPLICATION_ID, saved.getString("applicationId", null));
        assertEquals(CLIENT_KEY, saved.getString("clientKey", null));
        assertEquals(CONSUMER_ID, saved.getString("consumerId", null));
        // A plain initialize stores both orientations; RestoreTest stores "PORTRAIT" here to limit
        // what is fetched.
        assertEquals("LANDSCAPE_AND_PORTRAIT", saved.getString("orientationSupport", null));
    }
}
