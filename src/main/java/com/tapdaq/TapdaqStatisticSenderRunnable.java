/*
 * Sends one analytics call per queued interstitial on the thread that runs it, then reports which
 * calls succeeded. Each interstitial gets a click call if it has been clicked and an impression
 * call otherwise. The boolean the service returns decides whether it is counted as sent. Only the
 * successful ones are passed to the shared Tapdaq instance's removeUnsentStats.
 */
package com.tapdaq;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

class TapdaqStatisticSenderRunnable implements Runnable {

    private final TapdaqService service;
    private final String applicationId;
    private final String clientKey;
    private final String consumerId;
    private final Context context;
    private final Queue<TapdaqInterstitial> interstitials;

    TapdaqStatisticSenderRunnable(TapdaqService service, String applicationId, String clientKey, String consumerId, Context context, Queue<TapdaqInterstitial> interstitials) {
        this.service = service;
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.consumerId = consumerId;
        this.context = context;
        this.interstitials = interstitials;
    }

    @Override
    public void run() {
        // Only interstitials whose call returned true are collected here.
        List<TapdaqInterstitial> successfullySentStats = new ArrayList<>();
        for (TapdaqInterstitial interstitial : interstitials) {
            boolean success;

            // The click call also passes consumerId, which the impression call does not take.
            if (interstitial.hasBeenClicked()) {
                success = service.click(applicationId, clientKey, consumerId, interstitial, context);
            } else {
                success = service.sendImpression(applicationId, clientKey, interstitial, context);
            }

            if (success) {
                successfullySentStats.add(interstitial);
            }
        }

        // Called once after the loop, even when nothing succeeded and the list is empty.
        Tapdaq.tapdaq().removeUnsentStats(successfullySentStats);
    }
}
