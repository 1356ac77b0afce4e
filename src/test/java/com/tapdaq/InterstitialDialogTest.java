/*
 * Checks the interstitial dialog's two controls. The close button only dismisses, while tapping
 * the image dismisses, starts an ACTION_VIEW intent on the campaign's landing URL and sends a
 * click for that campaign alone. The last part shows that the click is still sent when no activity
 * can open the link.
 */
package com.tapdaq;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.StandInAdServer;

import static com.tapdaq.AdServerHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialDialogTest {

    @Test
    public void tappingTheImageOpensTheCampaignAndSendsAClickWhileTheCloseButtonOnlyDismisses() {
        Activity activity = activity();
        initializeAndWait(activity);

        Dialog first = display(activity);
        dialogView(first, 1).performClick();
        assertFalse(first.isShowing());
        // Null means closing the dialog started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Dialog second = display(activity);
        dialogView(second, 0).performClick();
        assertFalse(second.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The first display showed campaign 1, the second one the stand-in numbered later.
        String landing = "http://localhost:" + server.port() + "/landing/";
        assertTrue(opened.getDataString().startsWith(landing));
        String tapped = opened.getDataString().substring(landing.length());
        // Which number the second display shows depends on the order of the initial fetches, so
        // only campaign 1, already closed, is ruled out.
        assertNotEquals("1", tapped);

        waitUntil("the click arrived", () -> !requests("/v1/analytics/click").isEmpty());
        // Only the tapped image's campaign is clicked: the one closed first sent no click.
        List<StandInAdServer.Request> clicks = requests("/v1/analytics/click");
        for (StandInAdServer.Request click : clicks) {
            assertEquals("campaign-" + tapped, click.parameters.get("campaignId"));
            assertEquals("creative-" + tapped, click.parameters.get("creativeId"));
            assertEquals(CONSUMER_ID, click.parameters.get("consumerId"));
            // receiverId carries the campaign's appId, app-n.
            assertEquals("app-" + tapped, click.parameters.get("receiverId"));
            assertEquals(BASIC_AUTH, click.authorization);
        }

        // A tap that no app on the device can open still sends its click.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Dialog third = display(activity);
        dialogView(third, 0).performClick();
        assertFalse(third.isShowing());
        // Waits for a click naming any campaign other than the second dialog's; only the third
        // dialog can send such a click.
        waitUntil("the third dialog's click arrived", () -> requests("/v1/analytics/click").stream()
                .anyMatch(click -> !click.parameters.get("campaignId").equals("campaign-" + tapped)));
    }
}
