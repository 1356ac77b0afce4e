/*
 * Runs SDK start-up on whatever thread executes it. It stores the credentials and orientation
 * support in private shared preferences, then calls TapdaqService.initializeSDK until it returns
 * true, sleeping 10 seconds between tries. Only after a success does it call
 * setHasBeenInitialized, fetch one interstitial for each supported orientation and call
 * fetchMoreInterstitialsIfWeAreRunningLow. All inputs are fixed at construction, so every attempt
 * resends the same credentials and consumer id.
 */
package com.tapdaq;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import static com.tapdaq.TapdaqSharedPreferencesKeys.APPLICATION_ID;
import static com.tapdaq.TapdaqSharedPreferencesKeys.CLIENT_KEY;
import static com.tapdaq.TapdaqSharedPreferencesKeys.CONSUMER_ID;
import static com.tapdaq.TapdaqSharedPreferencesKeys.NAME;
import static com.tapdaq.TapdaqSharedPreferencesKeys.ORIENTATION_SUPPORT;

/**
 * Class responsible for SDK initialisation
 */
class TapdaqInitializerRunnable implements Runnable {

    private final TapdaqService service;

    private final String applicationId;
    private final String clientKey;
    private final String consumerId;
    private final OrientationSupport orientationSupport;
    private final Context context;

    TapdaqInitializerRunnable(TapdaqService service, String applicationId, String clientKey, String consumerId, OrientationSupport orientationSupport, Context context) {
        this.service = service;
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.consumerId = consumerId;
        this.orientationSupport = orientationSupport;
        this.context = context;
    }

    @Override
    public void run() {
        // Credentials are persisted before the first network call, so they are stored even while
        // initialization keeps failing.
        writeCredentialsToSharedPreferences(applicationId, clientKey, consumerId, orientationSupport, context);
        boolean initializationSuccessful = attemptInitialization();
        // The loop ends only when an attempt returns true and has no attempt limit, so run() keeps
        // its thread busy for as long as the server rejects the calls.
        while (!initializationSuccessful) {
            Log.i("TAPDAQ", "Retrying initialization of tapdaq (will repeat every 10 seconds)");
            try {
                // 10000 ms is the 10-second interval promised by the log message above.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Log.e("TAPDAQ", "Initialization thread was interrupted!)");
                e.printStackTrace();
            }
            initializationSuccessful = attemptInitialization();
        }
        // Reached only after a successful initializeSDK, so the fetches below run against an
        // activated and booted-up SDK.
        Tapdaq.tapdaq().setHasBeenInitialized();
        fetchOneInterstitialForEachSupportedOrientation();
        Tapdaq.tapdaq().fetchMoreInterstitialsIfWeAreRunningLow(context);
    }

    private void writeCredentialsToSharedPreferences(String applicationId, String clientKey, String consumerId, OrientationSupport orientationSupport, Context context) {
        SharedPreferences tapdaqSharedPreferences = getSharedPreferences(context);
        Editor editor = tapdaqSharedPreferences.edit();
        editor.putString(APPLICATION_ID, applicationId);
        editor.putString(CLIENT_KEY, clientKey);
        editor.putString(CONSUMER_ID, consumerId);
        // orientationSupport must be non-null, because its toString() result is what gets stored.
        editor.putString(ORIENTATION_SUPPORT, orientationSupport.toString());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this thread is not blocked.
        editor.apply();
    }

    private void fetchOneInterstitialForEachSupportedOrientation() {
        // With LANDSCAPE_AND_PORTRAIT both checks pass and two fetches are made, portrait first;
        // with PORTRAIT or LANDSCAPE only one fetch runs.
        if (hasPortraitSupport()) {
            TapdaqInterstitial interstitial = service.fetchFirstInterstitial(applicationId, clientKey, consumerId, context, Orientation.PORTRAIT);
            // fetchFirstInterstitial returns null when the fetch fails or yields nothing, and that
            // orientation is then skipped.
            if (interstitial != null) {
                Tapdaq.tapdaq().addPortraitInterstitial(interstitial);
            }
        }
        if (hasLandscapeSupport()) {
            TapdaqInterstitial interstitial = service.fetchFirstInterstitial(applicationId, clientKey, consumerId, context, Orientation.LANDSCAPE);
            if (interstitial != null) {
                Tapdaq.tapdaq().addLandscapeInterstitial(interstitial);
            }
        }
    }

    private boolean hasLandscapeSupport() {
        return orientationSupport == OrientationSupport.LANDSCAPE || orientationSupport == OrientationSupport.LANDSCAPE_AND_PORTRAIT;
    }

    private boolean hasPortraitSupport() {
        return orientationSupport == OrientationSupport.PORTRAIT || orientationSupport == OrientationSupport.LANDSCAPE_AND_PORTRAIT;
    }

    private boolean attemptInitialization() {
        return service.initializeSDK(applicationId, clientKey, consumerId, context);
    }

    private SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app, and NAME selects the file that the stored keys
        // belong to.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
