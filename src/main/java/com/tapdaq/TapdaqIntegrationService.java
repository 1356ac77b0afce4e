/*
 * Declares the raw HTTP calls to the Tapdaq server. Activation, boot-up, impression and click
 * calls report an HTTP status code, and the four fetch calls return the parsed JSON body. Every
 * method takes the credentials string first, and the fetch variants differ only in orientation and
 * in whether the "more" endpoint is used.
 */
package com.tapdaq;

import org.json.JSONObject;

interface TapdaqIntegrationService {
    int activateSdk(String credentials, String consumerId);
    int bootUpSdk(String credentials, String country, String language);

    int sendImpression(String credentials, String campaignId, String creativeId, String location, String language);
    int click(String credentials, String campaignId, String creativeId, String location, String language, String consumerId, String applicationId);

    JSONObject fetchPortraitInterstitials(String credentials, String consumerId, String osVersion, String deviceModel, String language, String location, String deviceType, int height, int width);
    JSONObject fetchLandscapeInterstitials(String credentials, String consumerId, String osVersion, String deviceModel, String language, String location, String deviceType, int height, int width);
    JSONObject fetchMoreLandscapeInterstitials(String credentials, String consumerId, String osVersion, String deviceModel, String language, String location, String deviceType, int height, int width);
    JSONObject fetchMorePortraitInterstitials(String credentials, String consumerId, String osVersion, String deviceModel, String language, String location, String deviceType, int height, int width);
}
