package com.tapdaq;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/*******************************************************************************
 *  <p/>
 *  All you need to do in the integrating app is:
 *  1.)  Call {@link Tapdaq#initialize(String, String, android.content.Context) initialize} in your
 *      {@link android.app.Application#onCreate onCreate()}, passing in your API keys and context.
 *  2.)  Call {@link Tapdaq#displayInterstitial(android.content.Context) displayInterstitial} when
 *      and wherever you want an interstitial displayed.  This method:
 *      - runs quickly,
 *      - runs on the UI thread, and
 *      can therefore be safely called when switching activities, etc.
 *      - automatically accounts for orientation when displaying interstitials.
 ******************************************************************************/
public class Tapdaq {
    /**
     * Single shared instance. The background runnables reach these queues and flags through
     * Tapdaq.tapdaq().
     */
    private static Tapdaq tapdaq        = null;
    private final TapdaqService tapdaqService = new TapdaqServiceImpl();

    private String applicationId;
    private String clientKey;
    private String consumerId;
    private OrientationSupport orientationSupport;

    private boolean hasBeenInitialized;
    /**
     * Set while a fetch for that orientation is running. A new fetch runnable returns early while
     * the flag is true.
     */
    private boolean isCurrentlyFetchingMorePortraitInterstitials;
    private boolean isCurrentlyFetchingMoreLandscapeInterstitials;

    /**
     * Concurrent queues, because fetch threads append while displayInterstitial polls.
     */
    private Queue<TapdaqInterstitial> portraitInterstitials          = new ConcurrentLinkedQueue<>();
    private Queue<TapdaqInterstitial> landscapeInterstitials         = new ConcurrentLinkedQueue<>();
    /**
     * Interstitials whose stats still have to be sent. The sender runnable gets this same queue,
     * and successfully sent entries leave it through removeUnsentStats.
     */
    private ConcurrentLinkedQueue<TapdaqInterstitial> unsentStats = new ConcurrentLinkedQueue<>();

    /*
    =============================================================================================
    PUBLIC AND PACKAGE PRIVATE METHODS
    =============================================================================================
    */

    private Tapdaq() {}

    /**
     * If Tapdaq has not been instantiated then it will instantiate it as a
     * singleton object and returns that object.
     *
     * @return this Tapdaq instance
     */
    public static Tapdaq tapdaq() {
        // Created on first call and never replaced.
        if (tapdaq == null) {
            tapdaq = new Tapdaq();
        }
        return tapdaq;
    }

    /**
     * The first method you call to setup an instance of Tapdaq. You MUST
     * call this method before anything else (except tapdaq()) is called . Store your client and
     * application API keys hidden in your code and only used them when calling this
     * method. Context is the context of your application.
     *
     * @param applicationId your application ID.
     * @param clientKey your client key.
     * @param context the activity, fragment the calling app lives in.
     */
    public void initialize(String applicationId, String clientKey, Context context) {
        // Both orientations are supported by default.
        initialize(applicationId, clientKey, context, OrientationSupport.LANDSCAPE_AND_PORTRAIT);
    }

    /**
     * Initializes Tapdaq so that only portrait interstitials are fetched and displayed.
     * 
     * @param applicationId the id of your application
     * @param clientKey the key for your client
     * @param context the context of your application
     */
    public void initializeFixedPortrait(String applicationId, String clientKey, Context context){
        initialize(applicationId, clientKey, context, OrientationSupport.PORTRAIT);
    }

    /**
     * Initializes Tapdaq so that only landscape interstitials are fetched and displayed.
     * 
     * @param applicationId the id of your application
     * @param clientKey the key for your client
     * @param context the context of your application
     */
    public void initializeFixedLandscape(String applicationId, String clientKey, Context context){
        initialize(applicationId, clientKey, context, OrientationSupport.LANDSCAPE);
    }

    /**
     * This does not set hasBeenInitialized. Until setHasBeenInitialized is called,
     * displayInterstitial takes the restore path, and fetch and stats calls log and return.
     */
    void initialize(String applicationId, String clientKey, Context context, OrientationSupport orientationSupport) {
        try {
            if (!ValidationLog.notNull(tapdaq, "Tapdaq has not been instantiated!")){ return; }
            if (!ValidationLog.notNull(applicationId, "ApplicationId is missing!")){ return; }
            if (!ValidationLog.notNull(clientKey, "ClientKey is missing!")){ return; }
            if (!ValidationLog.notNull(context, "Context is missing!")){ return; }

            this.applicationId = applicationId;
            this.clientKey = clientKey;
            // The device's ANDROID_ID serves as the consumer ID.
            this.consumerId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            this.orientationSupport = orientationSupport;

            final TapdaqInitializerRunnable tapdaqInitializerRunnable =
                    new TapdaqInitializerRunnable(tapdaqService, applicationId, clientKey, consumerId, orientationSupport, context);
            // Initialization runs on its own low-priority thread, not the caller's.
            threadStarter(tapdaqInitializerRunnable, Thread.MIN_PRIORITY);
        } catch (Exception e){
            // Exceptions are logged and not passed on to the caller.
            Log.e("TAPDAQ", "Something went wrong..." + e.getMessage());
            Log.e("TAPDAQ", "Something went wrong..." + e.getClass().getName());
        }
    }

    /**
     * Call this method to display an interstitial. The orientation of the interstitial will be
     * decided based on the orientation of the device. This automatic detection can be overridden
     * by calling {@link com.tapdaq.Tapdaq#initializeFixedPortrait} or {@link com.tapdaq.Tapdaq#initializeFixedLandscape}
     * for getting interstitials that do not match the device's orientation.
     *
     * @param context the context that is calling for the interstitial.
     */
    public void displayInterstitial(final Context context) {
        try {
            if (objectsWeAreRelyingOnForInterstitialsAreBogus(context)){ return; }

            // If not initialized, try to restore saved credentials, but show nothing on this call.
            // A later call can go on to fetch and display.
            if (initializationStatusIsBogus()) {
                Log.i("TAPDAQ", "The reason something went wrong now might be because Android has killed off Tapdaq in the background... Checking if Tapdaq has previously been initialized.");
                SharedPreferences sharedPreferences = getSharedPreferences(context);
                if (hasPreviouslyBeenInitialized(sharedPreferences))
                    restoreTapdaqAttributes(sharedPreferences);
                
                return;
            }

            // Runs before the pop, so the two-or-fewer threshold is checked against the queue size
            // before this display.
            fetchMoreInterstitialsIfWeAreRunningLow(context);

            // Null when no interstitial is queued; in that case nothing is shown.
            final TapdaqInterstitial interstitialToBeDisplayed = popInterstitialOfCorrectOrientation(context);

            // Check to see if we have an interstitial available to display.
            if (interstitialToBeDisplayed != null) {

                // The stats are recorded here; sending them happens on a background thread.
                addUnsentStats(interstitialToBeDisplayed);
                attemptToSendUnsentStats(context);

                // The dialog is created and shown on the main looper, so this method can be called
                // from any thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                final Runnable displayDialogRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final Dialog dialog = makeInterstitialDialog(context, interstitialToBeDisplayed);
                        dialog.show();
                    }
                };

                mainHandler.post(displayDialogRunnable);
            }
        } catch (Exception e){
            Log.e("TAPDAQ", "Something went wrong..." + e.getMessage());
            Log.e("TAPDAQ", "Something went wrong..." + e.getClass().getName());
        }
    }

    /**
     * Uses the same orientation choice as display, so a fixed orientation setting overrides the
     * device orientation.
     */
    public int getNumberOfAvailableInterstitialsForCurrentOrientation(Context context) {
        Orientation orientation = getDesiredOrientation(context);
        
        if (orientation == Orientation.LANDSCAPE){
            return landscapeInterstitials.size();
        }
        else {
            return portraitInterstitials.size();
        }
    }

    /*
    =============================================================================================
    PRIVATE HELPER METHODS
    =============================================================================================
    */

    private void restoreTapdaqAttributes(SharedPreferences sharedPreferences) {
        // Each value falls back to "" if missing; hasPreviouslyBeenInitialized checks all four
        // keys first.
        applicationId = getApplicationId(sharedPreferences);
        clientKey = getClientKey(sharedPreferences);
        consumerId = getConsumerId(sharedPreferences);
        // valueOf throws for a stored value that isn't an OrientationSupport name;
        // displayInterstitial's catch logs it.
        orientationSupport = getOrientationSupport(sharedPreferences);
        hasBeenInitialized = true;
    }

    @Nullable
    private TapdaqInterstitial popInterstitialOfCorrectOrientation(Context context) {
        final Orientation orientation = getDesiredOrientation(context);
        TapdaqInterstitial interstitialToBeDisplayed = null;
        // If landscape is wanted but none is queued, this falls back to a portrait interstitial.
        // If portrait is wanted and none is queued, the result is null.
        if (orientation == Orientation.LANDSCAPE && landscapeInterstitials.size() > 0) {
            Log.i("TAPDAQ", "Displaying interstitial with orientation=" + Orientation.LANDSCAPE);
            interstitialToBeDisplayed = landscapeInterstitials.poll();
        } else if (portraitInterstitials.size() > 0) {
            Log.i("TAPDAQ", "Displaying interstitial with orientation=" + Orientation.PORTRAIT);
            interstitialToBeDisplayed = portraitInterstitials.poll();
        }

        return interstitialToBeDisplayed;
    }

    /**
     * Each supported orientation with two or fewer queued interstitials starts a fetch thread. A
     * repeat request is dropped by the runnable while one is still in flight.
     */
    void fetchMoreInterstitialsIfWeAreRunningLow(Context context) {
        if (landscapeInterstitials.size() <= 2
                && (orientationSupport == OrientationSupport.LANDSCAPE ||
                orientationSupport == OrientationSupport.LANDSCAPE_AND_PORTRAIT)) {
            fetchAndAddMoreInterstitials(context, Orientation.LANDSCAPE);
        }
        if (portraitInterstitials.size() <= 2
                && (orientationSupport == OrientationSupport.PORTRAIT ||
                orientationSupport == OrientationSupport.LANDSCAPE_AND_PORTRAIT)) {
            fetchAndAddMoreInterstitials(context, Orientation.PORTRAIT);
        }
    }

    /*
    =============================================================================================
    PACKAGE PRIVATE METHODS
    =============================================================================================
    */

    void setHasBeenInitialized() {
        this.hasBeenInitialized = true;
    }

    void setIsCurrentlyFetchingInterstitialsOfOrientation(Orientation orientation) {
        // Any orientation other than LANDSCAPE maps to the portrait flag.
        if (orientation == Orientation.LANDSCAPE)
            this.isCurrentlyFetchingMoreLandscapeInterstitials = true;
        else
            this.isCurrentlyFetchingMorePortraitInterstitials = true;
    }

    void setIsNoLongerFetchingInterstitialsOfOrientation(Orientation orientation) {
        if (orientation == Orientation.LANDSCAPE)
            this.isCurrentlyFetchingMoreLandscapeInterstitials = false;
        else
            this.isCurrentlyFetchingMorePortraitInterstitials = false;
    }

    boolean isCurrentlyFetchingMoreInterstitialsOfOrientation(Orientation orientation) {
        if (orientation == Orientation.LANDSCAPE)
            return this.isCurrentlyFetchingMoreLandscapeInterstitials;
        else
            return this.isCurrentlyFetchingMorePortraitInterstitials;
    }

    void addPortraitInterstitials(List<TapdaqInterstitial> newPortraitInterstitials) {
        this.portraitInterstitials.addAll(newPortraitInterstitials);
    }

    void addLandscapeInterstitials(List<TapdaqInterstitial> newLandscapeInterstitials) {
        this.landscapeInterstitials.addAll(newLandscapeInterstitials);
    }

    void addPortraitInterstitial(TapdaqInterstitial newPortraitInterstitial) {
        this.portraitInterstitials.add(newPortraitInterstitial);
    }

    void addLandscapeInterstitial(TapdaqInterstitial newLandscapeInterstitial) {
        this.landscapeInterstitials.add(newLandscapeInterstitial);
    }

    void addUnsentStats(TapdaqInterstitial unsentStatsInterstitial) {
        this.unsentStats.add(unsentStatsInterstitial);
    }

    void removeUnsentStats(List<TapdaqInterstitial> successfullySentStats) {
        // Removes every queued entry equal to one in the list.
        this.unsentStats.removeAll(successfullySentStats);
    }

    void attemptToSendUnsentStats(Context context) {
        // Stats stay queued when not initialized, so they can be sent on a later attempt.
        if (!hasBeenInitialized) {
            Log.e("TAPDAQ", "Illegal state: attempting to send stats to server while tapdaq has not been initialized.");
            return;
        }

        // Gets the live queue, not a snapshot. Every call starts a new sender thread.
        final TapdaqStatisticSenderRunnable tapdaqStatisticSenderRunnable =
                new TapdaqStatisticSenderRunnable(tapdaqService, applicationId, clientKey, consumerId, context, unsentStats);

        threadStarter(tapdaqStatisticSenderRunnable, Thread.MIN_PRIORITY);
    }

    private void fetchAndAddMoreInterstitials(Context context, Orientation orientation) {
        if (!hasBeenInitialized) {
            Log.e("TAPDAQ", "Illegal state: attempting to fetch portraitInterstitials while Tapdaq has not been initialized.");
            return;
        }

        final TapdaqFetchAndAddMoreInterstitialsRunnable fetchAndAddMoreInterstitialsRunnable;

        fetchAndAddMoreInterstitialsRunnable = new TapdaqFetchAndAddMoreInterstitialsRunnable(tapdaqService,
                applicationId, clientKey, consumerId, context, orientation);

        // Fetches run at normal priority; stats sending and initialization run at minimum
        // priority.
        threadStarter(fetchAndAddMoreInterstitialsRunnable, Thread.NORM_PRIORITY);
    }

    private Orientation getDesiredOrientation(Context context) {
        // A fixed PORTRAIT or LANDSCAPE setting wins. Otherwise, including when orientationSupport
        // is unset, the device orientation decides.
        return orientationSupport == OrientationSupport.PORTRAIT ?
                Orientation.PORTRAIT : orientationSupport == OrientationSupport.LANDSCAPE ?
                Orientation.LANDSCAPE : currentOrientationIsLandscape(context) ?
                Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /*
    =============================================================================================
    METHODS WRAPPING LIBRARY COMPONENTS
    =============================================================================================
    */

    InterstitialDialog makeInterstitialDialog(Context context, TapdaqInterstitial interstitialToBeDisplayed) {
        return new InterstitialDialog(context, interstitialToBeDisplayed);
    }

    void threadStarter(Runnable runnable, int threadPriority) {
        final Thread thread = new Thread(runnable);
        thread.setPriority(threadPriority);
        thread.start();
    }

    private String getApplicationId(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("applicationId", "");
    }

    private String getClientKey(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("clientKey", "");
    }

    private String getConsumerId(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("consumerId", "");
    }

    private OrientationSupport getOrientationSupport(SharedPreferences sharedPreferences) {
        return OrientationSupport.valueOf(sharedPreferences.getString("orientationSupport", ""));
    }

    private boolean currentOrientationIsLandscape(Context context) {
        // Any configuration other than landscape, including undefined, counts as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private SharedPreferences getSharedPreferences(Context context) {
        // Private preferences file "tapdaq"; its key names must match the getters and the contains
        // checks below.
        return context.getSharedPreferences("tapdaq", Context.MODE_PRIVATE);
    }

    private boolean objectsWeAreRelyingOnForInterstitialsAreBogus(Context context) {
        return !ValidationLog.notNull(context, "Context is missing!")
                || !ValidationLog.notNull(tapdaq, "Tapdaq has not been instanciated! Always call this method like this: Tapdaq.tapdaq().displayInterstitial(context)");
    }

    private boolean initializationStatusIsBogus() {
        // Short-circuits, so only the first failing check is logged.
        return !ValidationLog.notNull(applicationId, "Tapdaq has not been intialized with credentials!")
                || !ValidationLog.notNull(clientKey, "Tapdaq has not been intialized with credentials!")
                || !ValidationLog.isTrue(hasBeenInitialized, "Tapdaq has not been initialized!");
    }

    /**
     * Restoring needs all four keys; if one is missing, the instance stays uninitialized.
     */
    private boolean hasPreviouslyBeenInitialized(SharedPreferences sharedPreferences) {
        // Check to see that we previously have a snapshot of the original tapdaq from activity

        if (sharedPreferences.contains("applicationId")
                && sharedPreferences.contains("clientKey")
                && sharedPreferences.contains("consumerId")
                && sharedPreferences.contains("orientationSupport")) {
            Log.i("TAPDAQ", "Yes. Tapdaq has already been initialized and Android has killed Tapdaq in the background. Will now restore credentials and fetch more interstitials.");
            return true;
        } else {
            Log.e("TAPDAQ", "No, reinitialization does not work because Tapdaq has never been initialized in this application.");
            return false;
        }
    }
}
