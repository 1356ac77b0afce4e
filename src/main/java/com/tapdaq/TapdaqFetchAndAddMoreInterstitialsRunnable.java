/*
 * Fetches one batch of interstitials for a single orientation on a background thread and appends
 * it to the Tapdaq singleton's queue for that orientation. A busy flag for each orientation on the
 * singleton keeps two requests for the same orientation from running at once: this runnable sets
 * the flag before calling the service and clears it afterwards.
 */
package com.tapdaq;

import android.content.Context;
import android.util.Log;

import java.util.List;

class TapdaqFetchAndAddMoreInterstitialsRunnable implements Runnable {
    private final TapdaqService service;
    private final String applicationId;
    private final String clientKey;
    private final String consumerId;
    private final Context context;
    private final Orientation orientation;

    TapdaqFetchAndAddMoreInterstitialsRunnable(TapdaqService service, String applicationId, String clientKey,
                                                String consumerId, Context context, Orientation orientation) {
        this.service = service;
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.consumerId = consumerId;
        this.context = context;
        this.orientation = orientation;
    }

    @Override
    public void run() {
        // Skips this request if a fetch for the same orientation is still running. The check and
        // the set below hold one lock, so two runnables started together can't both go on.
        synchronized (Tapdaq.tapdaq()) {
            if (Tapdaq.tapdaq().isCurrentlyFetchingMoreInterstitialsOfOrientation(orientation)) {
                Log.i("TAPDAQ", "Not fetching more interstitials of orientation=" + orientation + " at this time - we are still waiting for the response from the previous request.");
                return;
            }

            Tapdaq.tapdaq().setIsCurrentlyFetchingInterstitialsOfOrientation(orientation);
        }

        List<TapdaqInterstitial> newInterstitials = service.fetchMoreInterstitials(applicationId, clientKey, consumerId, context, orientation);
        // A null or empty result leaves both queues unchanged.
        if (newInterstitials != null && newInterstitials.size() != 0) {
            if (orientation == Orientation.LANDSCAPE){
                Tapdaq.tapdaq().addLandscapeInterstitials(newInterstitials);
            }
            else {
                Tapdaq.tapdaq().addPortraitInterstitials(newInterstitials);
            }
        }

        // Clearing the flag lets the next low-stock check start a new fetch for this orientation;
        // the other orientation's flag is not touched.
        Tapdaq.tapdaq().setIsNoLongerFetchingInterstitialsOfOrientation(orientation);
    }
}
