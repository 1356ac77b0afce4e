package com.tapdaq;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Controller responsible for communication with the tapdaq server.
 */
interface TapdaqService {

    /**
     * Initializes the SDK with tapdaq servers.
     * @param applicationId
     * @param clientKey
     * @param consumerId
     * @param context
     * @return true iff initializaton was successful
     */
    boolean initializeSDK(String applicationId, String clientKey, String consumerId, Context context);


    /**
     * Send a impression for an interstitial
     * @param applicationId
     * @param clientKey
     * @param interstitial
     * @param context
     * @return true iff successful
     */
    boolean sendImpression(String applicationId, String clientKey, TapdaqInterstitial interstitial, Context context);

    /**
     * Send click data for an interstitial
     * @param applicationId
     * @param clientKey
     * @param consumerId
     * @param interstitial
     * @param context
     * @return true iff successful
     */
    boolean click(String applicationId, String clientKey, String consumerId, TapdaqInterstitial interstitial, Context context);

    /**
     * Fetch the first interstitial for a certain orientation
     * @param applicationId
     * @param clientKey
     * @param consumerId
     * @param context
     * @param orientation
     * @return the first fetched interstitial, or null if there is none
     */
    @Nullable TapdaqInterstitial fetchFirstInterstitial(String applicationId, String clientKey, String consumerId, Context context, Orientation orientation);

    /**
     * Fetches the next interstitials for a certain orientation
     * @param applicationId
     * @param clientKey
     * @param consumerId
     * @param context
     * @param orientation
     * @return the fetched interstitials, or null if fetching failed
     */
    @Nullable List<TapdaqInterstitial> fetchMoreInterstitials(String applicationId, String clientKey, String consumerId, Context context, Orientation orientation);
}
