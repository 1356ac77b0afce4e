/*
 * A minimal integrating activity: onCreate initializes the library with fixed example credentials
 * and shows one button whose click asks the library to display an interstitial over this activity.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.tapdaq.Tapdaq;

/** An integrating app: it initializes the library with its keys and shows an interstitial on a click. */
public class ExampleActivity extends Activity {
    /**
     * Package-private so that ExampleRun can click it.
     */
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tapdaq.tapdaq().initialize("example-application-id", "example-client-key", this);

        button = new Button(this);
        button.setText("Show an interstitial");
        button.setOnClickListener(view -> Tapdaq.tapdaq().displayInterstitial(this));
        setContentView(button);
    }
}
