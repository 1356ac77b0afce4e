/*
 * Tests the lower-level pieces directly, without going through Tapdaq.tapdaq().initialize. These
 * are the JSON transformer's rules for skipping and stopping, the activation result of
 * TapdaqServiceImpl, the fetch runnable after a failed request and the image sizing in
 * InterstitialDialog.
 */
package com.tapdaq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;
import static com.tapdaq.AdServerHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void parsingSkipsCreativesWithoutAnImageAndStopsAtACampaignMissingAKey() throws Exception {
        // Single-quoted JSON, which org.json accepts; the two %s take the campaign id and the
        // creative's filedata.
        String full = "{'appId':'a','campaignId':'%s','url':'u','creative':{'id':'c','filedata':'%s'}}";
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        // Six campaigns, in order: kept, no filedata, filedata that is not Base64, kept, no url
        // key, and one more after it.
        JSONObject json = new JSONObject("{'campaigns':["
                + String.format(full, "first", png) + ","
                + "{'appId':'a','campaignId':'no image','url':'u','creative':{'id':'c'}},"
                + String.format(full, "not Base64", "not base64!") + ","
                + String.format(full, "second", png) + ","
                + "{'appId':'a','campaignId':'no url','creative':{'id':'c','filedata':''}},"
                + String.format(full, "after the broken one", png) + "]}");

        List<String> parsed = JSONToTapdaqInterstitialsTransformer.transform(json).stream()
                .map(TapdaqInterstitial::getCampaignId).collect(Collectors.toList());

        // Campaigns without a usable image are skipped, while the missing url ends parsing, so the
        // last campaign is never read.
        assertEquals(List.of("first", "second"), parsed);
        // A document without a campaigns array gives an empty list rather than an error.
        assertTrue(JSONToTapdaqInterstitialsTransformer.transform(new JSONObject("{'ads':[]}")).isEmpty());
    }

    @Test
    public void onlyA2xxActivationAnswerGoesOnToBootUp() {
        // The service is used directly, so only the requests that the assertions list are sent.
        TapdaqService service = new TapdaqServiceImpl();
        Activity activity = activity();

        // The stand-in answers 400 to a device without a consumer id.
        assertFalse(service.initializeSDK(APPLICATION_ID, CLIENT_KEY, null, activity));
        // The false result comes with no bootup: only the activation was sent.
        assertEquals(List.of("POST /v1/activate/sdk"), paths());

        assertTrue(service.initializeSDK(APPLICATION_ID, CLIENT_KEY, CONSUMER_ID, activity));
        assertEquals(List.of("POST /v1/activate/sdk", "POST /v1/activate/sdk", "POST /v1/analytics/bootup"), paths());
    }

    @Test
    public void aFailedFetchLeavesTheQueueAsItWas() {
        Activity activity = activity();
        // Seeds the portrait queue with one interstitial so that the count shows whether the
        // failed fetch changed it.
        Tapdaq.tapdaq().addPortraitInterstitial(interstitial(30, 50));
        server.stop();
        try {
            // The runnable runs on the test thread, so the fetch has finished, and failed, before
            // the count below is read.
            new TapdaqFetchAndAddMoreInterstitialsRunnable(new TapdaqServiceImpl(), APPLICATION_ID, CLIENT_KEY, CONSUMER_ID,
                    activity, Orientation.PORTRAIT).run();
        } finally {
            // Restarts on the same port even if run throws, so the other tests in this class,
            // which share the static server, still have one.
            restart();
        }
        assertEquals(1, turnAndCount(ORIENTATION_PORTRAIT));
    }

    @Test
    public void theDialogFitsTheImageTo80PercentOfTheScreenOnItsLimitingSide() {
        // Robolectric's default screen is 320 x 470 pixels.
        Activity activity = activity();

        // 80% of 320 x 470 is 256 x 376. A 100 x 400 image is scaled by the smaller of 376/400 =
        // 0.94 and 256/100 = 2.56, which gives 94 x 376.
        ViewGroup.LayoutParams taller = dialogView(new InterstitialDialog(activity, interstitial(100, 400)), 0).getLayoutParams();
        assertEquals(376, taller.height);
        assertEquals(94, taller.width);

        // For 400 x 100 the factors are 256/400 = 0.64 and 376/100 = 3.76, so the width limits and
        // the result is 256 x 64.
        ViewGroup.LayoutParams wider = dialogView(new InterstitialDialog(activity, interstitial(400, 100)), 0).getLayoutParams();
        assertEquals(256, wider.width);
        assertEquals(64, wider.height);
    }

    /**
     * The arguments are campaign id, creative id, app id, landing URL and a bitmap of the given
     * size.
     */
    private static TapdaqInterstitial interstitial(int width, int height) {
        return new TapdaqInterstitial("campaign", "creative", "app", "http://localhost/landing",
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }
}
