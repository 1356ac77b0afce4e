/*
 * Test support that starts a StandInAdServer on loopback when the class loads and points the
 * library at it, then wraps the steps the tests repeat: an activity on a device with a known
 * ANDROID_ID, a full initialize that waits until both queues are full, turning the device,
 * displaying and reaching into the dialog, and reading back the server's record. The static server
 * field is shared by every helper, and restart replaces it on the same port.
 */
package com.tapdaq;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import adserver.StandInAdServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in ad server on loopback and points the library at it. It must be loaded before
 * the library's first request, as the base URL is read once; each test class runs in a JVM of its own.
 */
final class AdServerHarness {
    static final String APPLICATION_ID = "app-id";
    static final String CLIENT_KEY = "client-key";
    static final String CONSUMER_ID = "device-1";
    /**
     * The Authorization header every request to the server is expected to carry; the tests compare
     * it verbatim.
     */
    static final String BASIC_AUTH = "Basic YXBwLWlkOmNsaWVudC1rZXk=";
    /** A queue after initialization: the first interstitial and one batch more. */
    static final int FULL = 1 + StandInAdServer.CAMPAIGNS_PER_FETCH;

    /**
     * Port 0 lets the system pick a free port. This initializer runs before the static block
     * below, which reads server.port(), so the two must stay in this order.
     */
    static StandInAdServer server = start(0);

    static {
        System.setProperty("tapdaq.baseUrl", "http://127.0.0.1:" + server.port());
    }

    private AdServerHarness() {}

    /**
     * Wraps the checked IOException because the static field initializer above cannot throw one.
     */
    static StandInAdServer start(int port) {
        try {
            return new StandInAdServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the stand-in again on the port the library knows, with an empty record. */
    static void restart() {
        // The greedy pattern drops everything up to the last colon, so a base URL ending in :54321
        // yields 54321. Binding that same port keeps the library's once-read base URL valid. The
        // new server's record and campaign numbering start over, so campaign-1 can be served
        // again.
        server = start(Integer.parseInt(System.getProperty("tapdaq.baseUrl").replaceAll(".*:", "")));
    }

    /** An app's activity on a device whose ANDROID_ID is CONSUMER_ID. */
    static Activity activity() {
        // Must be set before the library reads the device id; InitializeTest checks that it comes
        // back as consumerId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, CONSUMER_ID);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Initializes the library as an app does and waits, the device in portrait, until both queues are full. */
    static void initializeAndWait(Activity activity) {
        Tapdaq.tapdaq().initialize(APPLICATION_ID, CLIENT_KEY, activity);
        // Landscape is checked before portrait, so the device is left in portrait whenever this
        // returns. Both queues must hold FULL = 1 + 3 = 4 within the same check.
        waitUntil("both queues are full", () -> turnAndCount(Configuration.ORIENTATION_LANDSCAPE) == FULL
                && turnAndCount(Configuration.ORIENTATION_PORTRAIT) == FULL);
    }

    static List<StandInAdServer.Request> requests(String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    static List<String> paths() {
        return server.requests().stream().map(r -> r.method + " " + r.path).collect(Collectors.toList());
    }

    /** Turns the device and gives the count the app sees then. */
    static int turnAndCount(int orientation) {
        RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
        // Any orientation other than landscape maps to "+port"; the count is read with the
        // application context, not the activity.
        return Tapdaq.tapdaq().getNumberOfAvailableInterstitialsForCurrentOrientation(RuntimeEnvironment.getApplication());
    }

    /** Displays as an app does, runs the main looper and gives the latest dialog shown, if any. */
    static Dialog display(Context context) {
        Tapdaq.tapdaq().displayInterstitial(context);
        shadowOf(getMainLooper()).idle();
        // Robolectric keeps the latest dialog across calls, so a non-null result may come from an
        // earlier display; null means no dialog has been shown yet in this test.
        return ShadowDialog.getLatestDialog();
    }

    /** The interstitial dialog's image (0) or close button (1). */
    static ImageView dialogView(Dialog dialog, int index) {
        // The content view's first child is taken as the dialog's frame; another layout makes
        // these casts fail with ClassCastException.
        ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return (ImageView) frame.getChildAt(index);
    }

    /** Polls the library's background threads, for ten seconds at most. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message lists every request the server took, showing how far the library got
                // before the timeout.
                fail("timed out waiting until " + what + "; stand-in took " + paths());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
