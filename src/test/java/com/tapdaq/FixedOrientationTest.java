/*
 * Checks that initializeFixedLandscape fetches, counts and displays only landscape interstitials
 * while the device stays in portrait.
 */
package com.tapdaq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static com.tapdaq.AdServerHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FixedOrientationTest {

    @Test
    public void fixedLandscapeIsTheOnlyOrientationFetchedCountedAndShownOnAPortraitDevice() {
        Activity activity = activity();
        Tapdaq.tapdaq().initializeFixedLandscape(APPLICATION_ID, CLIENT_KEY, activity);

        // The count is read in portrait yet reaches FULL, so it follows the fixed landscape queue
        // rather than the device.
        waitUntil("the landscape queue is full", () -> turnAndCount(ORIENTATION_PORTRAIT) == FULL);
        assertTrue(server.requests().stream().filter(r -> r.method.equals("GET"))
                .allMatch(r -> r.parameters.get("orientation").equals("landscape")));
        // Only two GETs, the first fetch and its /more, both for landscape; no portrait fetch is
        // made at all.
        assertEquals(2, server.requests().stream().filter(r -> r.method.equals("GET")).count());

        Bitmap shown = ((BitmapDrawable) dialogView(display(activity), 0).getDrawable()).getBitmap();
        // The server's landscape creative is wider than tall, and its portrait one is taller than
        // wide.
        assertTrue("a landscape creative", shown.getWidth() > shown.getHeight());
        assertEquals(FULL - 1, turnAndCount(ORIENTATION_PORTRAIT));
    }
}
