/*
 * Checks that clicks and impressions that cannot be sent are kept, sent on the next attempt and
 * then dropped. A click is made on a dialog before initialization, and an impression fails while
 * the server is stopped. After the restart, the next display sends both of these plus its own
 * impression, and a third display sends only its own.
 */
package com.tapdaq;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static com.tapdaq.AdServerHarness.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UnsentStatsTest {

    @Test
    public void statsThatCouldNotBeSentStayQueuedUntilTheNextAttempt() {
        Activity activity = activity();
        // Before initialization a click is kept, not sent.
        TapdaqInterstitial earlier = new TapdaqInterstitial("campaign-0", "creative-0", "app-0", "http://localhost/landing/0",
                Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888));
        InterstitialDialog dialog = new InterstitialDialog(activity, earlier);
        dialog.show();
        // Tapping the image makes the click for campaign-0.
        dialogView(dialog, 0).performClick();

        initializeAndWait(activity);

        // The server cannot be reached: the click and this impression stay queued.
        server.stop();
        Tapdaq.tapdaq().displayInterstitial(activity);
        // The library's log line is the only sign that the background send has finished.
        waitUntil("the sending failed", () -> logged("Sending of impression failed"));
        // The restarted server's record starts empty, so the request counts below cover only what
        // came after it, while the log keeps counting from the start of the test.
        restart();

        Tapdaq.tapdaq().displayInterstitial(activity);
        waitUntil("all three were sent", () -> logged("Sending of click data successful") && loggedTimes("Sending of impression successful") == 2);
        assertEquals(List.of("campaign-0"), campaigns("/v1/analytics/click"));
        // Two distinct campaigns: the impression that failed and the one from this display.
        assertEquals(2, new HashSet<>(campaigns("/v1/analytics/impression")).size());

        // Sent ones have left the queue: the next attempt sends only the new impression.
        Tapdaq.tapdaq().displayInterstitial(activity);
        waitUntil("the next impression was sent", () -> loggedTimes("Sending of impression successful") == 3);
        // Still one click: the click already sent is not sent again.
        assertEquals(1, campaigns("/v1/analytics/click").size());
        assertEquals(3, new HashSet<>(campaigns("/v1/analytics/impression")).size());
        // Equal to the distinct count, so no impression was sent twice.
        assertEquals(3, campaigns("/v1/analytics/impression").size());
    }

    private static List<String> campaigns(String path) {
        // Keeps order and duplicates, so comparing the list's size with a set's size shows whether
        // any stat was resent.
        return requests(path).stream().map(r -> r.parameters.get("campaignId")).collect(Collectors.toList());
    }

    private static boolean logged(String start) {
        return loggedTimes(start) > 0;
    }

    private static long loggedTimes(String start) {
        // Counts the messages logged under the library's tag that start with the given text.
        return ShadowLog.getLogsForTag("TAPDAQ").stream().filter(l -> l.msg.startsWith(start)).count();
    }
}
