/*
 * Implements TapdaqService on top of TapdaqIntegrationServiceImpl. It reads device and locale
 * details from the Context, joins applicationId and clientKey into the credentials string, and
 * converts the integration layer's raw results. Status codes become booleans through a 2xx check,
 * and fetched JSON becomes TapdaqInterstitial lists through JSONToTapdaqInterstitialsTransformer.
 * Initialization is two calls in order, activation then boot-up, and it fails as soon as either
 * one is rejected.
 */
package com.tapdaq;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

class TapdaqServiceImpl implements TapdaqService {

    private final TapdaqIntegrationService integrationService;

    /**
     * The integration service is created here rather than passed in, so each instance talks to the
     * server through its own TapdaqIntegrationServiceImpl.
     */
    TapdaqServiceImpl() {
        this.integrationService = new TapdaqIntegrationServiceImpl();
    }

    @Override
    public boolean initializeSDK(String applicationId, String clientKey, String consumerId, Context context) {
        Log.i("TAPDAQ", String.format("Activating the SDK. applicationId=%s, consumerId=%s", applicationId, consumerId));
        int activationResponse = integrationService.activateSdk(getCredentials(applicationId, clientKey), consumerId);
        if (!isHttpOk(activationResponse)) {
            Log.e("TAPDAQ", "Activation failed. Responsecode=" + activationResponse);
            return false;
        }
        Log.i("TAPDAQ", "Activation successful.");

        Log.i("TAPDAQ", "Booting up the SDK");
        // Boot-up runs only after activation returned a 2xx code; a failed activation returns
        // false before this call is made.
        int bootupResponse = integrationService.bootUpSdk(getCredentials(applicationId, clientKey), getLocation(context), getLanguage(context));
        if (!isHttpOk(bootupResponse)) {
            Log.e("TAPDAQ", "Bootup failed. Responsecode=" + bootupResponse);
            return false;
        }
        Log.i("TAPDAQ", "Bootup successful.");
        return true;
    }

    @Nullable
    @Override
    public TapdaqInterstitial fetchFirstInterstitial(String applicationId, String clientKey, String consumerId, Context context, Orientation orientation) {
        Log.i("TAPDAQ", "Fetching interstitials. Orientation=" + orientation);
        JSONObject jsonObject;
        // Any orientation other than LANDSCAPE uses the portrait endpoint.
        if (orientation == Orientation.LANDSCAPE) {
            // Screen height and width are read in pixels from the display metrics at call time.
            jsonObject = integrationService.fetchLandscapeInterstitials(getCredentials(applicationId, clientKey), consumerId, Build.VERSION.RELEASE, Build.MODEL, getLanguage(context), getLocation(context), getDeviceType(context), getHeight(context), getWidth(context));
        } else {
            jsonObject = integrationService.fetchPortraitInterstitials(getCredentials(applicationId, clientKey), consumerId, Build.VERSION.RELEASE, Build.MODEL, getLanguage(context), getLocation(context), getDeviceType(context), getHeight(context), getWidth(context));
        }

        List<TapdaqInterstitial> interstitials = validateAndTransformInterstitials(jsonObject, orientation);
        // A failed request gives a null list and a server with nothing to offer gives an empty
        // one; both return null, so the caller cannot tell them apart. Only the first element is
        // used.
        if (interstitials != null && interstitials.size() > 0) {
            return interstitials.get(0);
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public List<TapdaqInterstitial> fetchMoreInterstitials(String applicationId, String clientKey, String consumerId, Context context, Orientation orientation) {
        Log.i("TAPDAQ", "Fetching more interstitials. Orientation=" + orientation);
        JSONObject jsonObject;
        if (orientation == Orientation.LANDSCAPE) {
            jsonObject = integrationService.fetchMoreLandscapeInterstitials(getCredentials(applicationId, clientKey), consumerId, Build.VERSION.RELEASE, Build.MODEL, getLanguage(context), getLocation(context), getDeviceType(context), getHeight(context), getWidth(context));
        } else {
            jsonObject = integrationService.fetchMorePortraitInterstitials(getCredentials(applicationId, clientKey), consumerId, Build.VERSION.RELEASE, Build.MODEL, getLanguage(context), getLocation(context), getDeviceType(context), getHeight(context), getWidth(context));
        }
        // Unlike fetchFirstInterstitial, this returns the whole list, which may be empty, or null
        // when fetching failed.
        return validateAndTransformInterstitials(jsonObject, orientation);
    }

    @Override
    public boolean sendImpression(String applicationId, String clientKey, TapdaqInterstitial interstitial, Context context) {
        Log.i("TAPDAQ", "Sending impression.");
        // interstitial must be non-null, because its campaign and creative ids are read directly.
        int responseCode = integrationService.sendImpression(getCredentials(applicationId, clientKey), interstitial.getCampaignId(), interstitial.getCreativeId(), getLocation(context), getLanguage(context));
        if (isHttpOk(responseCode)) {
            Log.i("TAPDAQ", "Sending of impression successful.");
            return true;
        } else {
            Log.e("TAPDAQ", "Sending of impression failed. Responsecode=" + responseCode);
            return false;
        }
    }

    @Override
    public boolean click(String applicationId, String clientKey, String consumerId, TapdaqInterstitial interstitial, Context context) {
        Log.i("TAPDAQ", "Sending click data.");
        // The last argument is the interstitial's own application id, sent separately from the
        // applicationId inside the credentials.
        int responseCode = integrationService.click(getCredentials(applicationId, clientKey), interstitial.getCampaignId(), interstitial.getCreativeId(), getLocation(context), getLanguage(context), consumerId, interstitial.getApplicationId());
        if (isHttpOk(responseCode)) {
            Log.i("TAPDAQ", "Sending of click data successful.");
            return true;
        } else {
            Log.e("TAPDAQ", "Sending of click data failed. Responsecode=" + responseCode);
            return false;
        }
    }

    @Nullable
    private List<TapdaqInterstitial> validateAndTransformInterstitials(JSONObject jsonObject, Orientation orientation) {
        if (jsonObject == null) {
            Log.e("TAPDAQ", String.format("Fetching of interstitials with orientation=%s failed.", orientation));
            return null;
        }
        // The transformer's result is used as non-null, because its size is logged right away.
        List<TapdaqInterstitial> interstitials = JSONToTapdaqInterstitialsTransformer.transform(jsonObject);
        Log.i("TAPDAQ", String.format("Fetching and transformation of %d interstitials with orientation=%s successful.", interstitials.size(), orientation));
        return interstitials;
    }

    private String getDeviceType(Context context) {
        return isTablet(context) ? TapdaqUrlValue.TABLET.toString() : TapdaqUrlValue.PHONE.toString();
    }

    private boolean isTablet(Context context) {
        // SCREENLAYOUT_SIZE_MASK isolates the size class. LARGE and XLARGE compare at or above
        // SCREENLAYOUT_SIZE_LARGE and count as tablets, while SMALL and NORMAL count as phones.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private boolean isHttpOk(int responseCode) {
        // The range is inclusive: 204 passes, while 0 (postRequest's failure value), 302 and 404
        // fail.
        return 200 <= responseCode && 299 >= responseCode;
    }

    private String getCredentials(String applicationId, String clientKey) {
        // For example, "app" and "key" give "app:key", which the integration layer Base64-encodes
        // into the Basic header.
        return applicationId + ":" + clientKey;
    }

    private String getLanguage(Context context) {
        // Returns the language code of the current configuration locale, such as "en"; getLocation
        // below returns the country code of the same locale, such as "GB".
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    private String getLocation(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    private int getHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    private int getWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
