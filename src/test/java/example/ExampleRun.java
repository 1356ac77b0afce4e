/*
 * Drives ExampleActivity end to end. It starts its own StandInAdServer and points the library at
 * it, sets the device id, and only then creates the activity. It then waits for interstitials,
 * clicks the button, taps the image shown and prints what happened. Nothing is asserted, so a
 * timeout only leaves "none" or "nothing" in the output.
 */
package example;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;

import com.tapdaq.Tapdaq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import adserver.StandInAdServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity with Robolectric as its host, against the stand-in ad server on loopback,
 * and prints what came back. Not a test: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandInAdServer server = new StandInAdServer(0);
        // Must be set before the activity's initialize makes the library's first request, because
        // the base URL is read once. Nothing here loads AdServerHarness, so this server is the
        // only one started.
        System.setProperty("tapdaq.baseUrl", "http://127.0.0.1:" + server.port());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Tapdaq tapdaq = Tapdaq.tapdaq();
        // Polls up to 200 times at 50 ms, ten seconds in all, for the first interstitial; after a
        // timeout, before stays 0.
        for (int wait = 0; wait < 200 && tapdaq.getNumberOfAvailableInterstitialsForCurrentOrientation(activity) == 0; wait++) {
            Thread.sleep(50);
        }
        int before = tapdaq.getNumberOfAvailableInterstitialsForCurrentOrientation(activity);

        activity.button.performClick();
        // Runs the main looper so that the dialog posted by the click is shown.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int after = tapdaq.getNumberOfAvailableInterstitialsForCurrentOrientation(activity);
        String shown = dialog == null ? "none" : dialog.getClass().getSimpleName() + ", showing=" + dialog.isShowing();

        Intent opened = null;
        if (dialog != null) {
            // The same view path as AdServerHarness.dialogView: child 0 of the frame is the image.
            ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            frame.getChildAt(0).performClick();
            opened = shadowOf(activity).getNextStartedActivity();
            // Waits up to ten seconds for the click request, which arrives from the library's
            // background work.
            for (int wait = 0; wait < 200 && server.requests().stream().noneMatch(r -> r.path.endsWith("/click")); wait++) {
                Thread.sleep(50);
            }
        }

        System.out.println("Requests the stand-in ad server took:");
        server.requests().forEach(request -> System.out.println("  " + request));
        System.out.println("Interstitials available: " + before + " before the click, " + after + " after");
        System.out.println("Dialog shown: " + shown);
        System.out.println("Tapping the image opened: " + (opened == null ? "nothing" : opened.getAction() + " " + opened.getDataString()));
        // Frees the port, which the JVM may still hold after this method ends.
        server.stop();
    }
}
