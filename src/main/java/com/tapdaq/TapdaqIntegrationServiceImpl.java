/*
 * Turns each TapdaqIntegrationService call into one HTTP request made with the Apache HTTP client.
 * Reporting calls post URL-encoded form parameters and return the status code, or 0 when the
 * request throws IOException. Fetch calls build a URL from BASEURL, INTERSTITIALS and the consumer
 * id, add device details as query parameters, and return the response body parsed as a JSONObject,
 * or null on any failure. Every request carries a Basic Authorization header built from the
 * credentials string and uses a fresh client from getNewHttpClient.
 */
package com.tapdaq;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import static com.tapdaq.TapdaqUrlParameters.CAMPAIGN_ID;
import static com.tapdaq.TapdaqUrlParameters.CONSUMER_ID;
import static com.tapdaq.TapdaqUrlParameters.COUNTRY;
import static com.tapdaq.TapdaqUrlParameters.CREATIVE_ID;
import static com.tapdaq.TapdaqUrlParameters.DEVICE_MODEL;
import static com.tapdaq.TapdaqUrlParameters.DEVICE_TYPE;
import static com.tapdaq.TapdaqUrlParameters.HEIGHT;
import static com.tapdaq.TapdaqUrlParameters.INTERSTITIAL_APPLICATION_ID;
import static com.tapdaq.TapdaqUrlParameters.LANGUAGE;
import static com.tapdaq.TapdaqUrlParameters.LOCATION;
import static com.tapdaq.TapdaqUrlParameters.ORIENTATION;
import static com.tapdaq.TapdaqUrlParameters.OS;
import static com.tapdaq.TapdaqUrlParameters.OS_VERSION;
import static com.tapdaq.TapdaqUrlParameters.WIDTH;
import static com.tapdaq.TapdaqUrlValue.ANDROID;
import static com.tapdaq.TapdaqUrlValue.LANDSCAPE;
import static com.tapdaq.TapdaqUrlValue.PORTRAIT;
import static com.tapdaq.TapdaqUrls.ACTIVATE;
import static com.tapdaq.TapdaqUrls.BASEURL;
import static com.tapdaq.TapdaqUrls.BOOTUP;
import static com.tapdaq.TapdaqUrls.CLICK;
import static com.tapdaq.TapdaqUrls.IMPRESSION;
import static com.tapdaq.TapdaqUrls.INTERSTITIALS;
import static com.tapdaq.TapdaqUrls.INTERSTITIALS_MORE;

/**
 * Abstracts integration with the tapdaq platform.
 */
class TapdaqIntegrationServiceImpl implements TapdaqIntegrationService {

    @Override
    public int activateSdk(String credentials, String consumerId) {
        // The URL is plain concatenation of the two constants' toString() values, with no
        // separator added between them.
        String activationUrl = BASEURL.toString() + ACTIVATE;
        List<NameValuePair> activationParameters = createParameters(
                createParameterPair(CONSUMER_ID, consumerId)
        );
        // A status of 0 means the POST threw before any response arrived;
        // TapdaqServiceImpl.isHttpOk treats it, like any code outside 200 to 299, as failure.
        return postRequest(credentials, activationUrl, activationParameters);
    }

    @Override
    public int bootUpSdk(String credentials, String country, String language) {
        String bootupUrl = BASEURL.toString() + BOOTUP;
        // Country and language travel as form fields in the POST body, not in the URL.
        List<NameValuePair> bootupParameters = createParameters(
                createParameterPair(COUNTRY, country),
                createParameterPair(LANGUAGE, language)
        );
        return postRequest(credentials, bootupUrl, bootupParameters);
    }

    @Override
    public int sendImpression(String credentials, String campaignId, String creativeId, String location, String language) {
        String url = BASEURL.toString() + IMPRESSION;
        // The location argument is sent under the COUNTRY key, matching what TapdaqServiceImpl
        // passes here: the country code of the current locale.
        List<NameValuePair> parameters = createParameters(
                createParameterPair(CAMPAIGN_ID, campaignId),
                createParameterPair(CREATIVE_ID, creativeId),
                createParameterPair(COUNTRY, location),
                createParameterPair(LANGUAGE, language)
        );
        return postRequest(credentials, url, parameters);
    }

    @Override
    public int click(String credentials, String campaignId, String creativeId, String location, String language, String consumerId, String applicationId) {
        String url = BASEURL.toString() + CLICK;
        // Sends the same four fields as an impression, plus the consumer id and the interstitial's
        // own application id under INTERSTITIAL_APPLICATION_ID.
        List<NameValuePair> parameters = createParameters(
                createParameterPair(CAMPAIGN_ID, campaignId),
                createParameterPair(CREATIVE_ID, creativeId),
                createParameterPair(COUNTRY, location),
                createParameterPair(LANGUAGE, language),
                createParameterPair(CONSUMER_ID, consumerId),
                createParameterPair(INTERSTITIAL_APPLICATION_ID, applicationId)
        );
        return postRequest(credentials, url, parameters);
    }

    //<editor-fold desc="Fetch Interstitials">
    @Override
    public JSONObject fetchPortraitInterstitials(String credentials, String consumerId, String osVersion, String deviceModel, String language, String location, String deviceType, int height, int width) {
        // consumerId becomes a path segment after a slash; for consumer "c1" the URL is BASEURL +
        // INTERSTITIALS + "/c1". The portrait and landscape variants share this URL and differ
        // only in the orientation query value.
        String interstitialsUrl = BASEURL.toString() + INTERSTITIALS.toString() + "/" + consumerId;
        return fetchInterstitials(interstitialsUrl, credentials, osVersion, deviceModel, language, location, PORTRAIT, deviceType, height, width);
    }

    @Override
    public JSONObject fetchLandscapeInterstitials(String credentials, String consumerId, String osVersion, String deviceModel, String language, String location, String deviceType, int height, int width) {
        String interstitialsUrl = BASEURL.toString() + INTERSTITIALS.toString() + "/" + consumerId;
        return fetchInterstitials(interstitialsUrl, credentials, osVersion, deviceModel, language, location, LANDSCAPE, deviceType, height, width);
    }

    @Override
    public JSONObject fetchMoreLandscapeInterstitials(String credentials, String consumerId, String osVersion, String deviceModel, String language, String location, String deviceType, int height, int width) {
        // The "more" variants append INTERSTITIALS_MORE directly after the consumer id segment,
        // with no slash added.
        String interstitialsUrl = BASEURL.toString() + INTERSTITIALS.toString() + "/" + consumerId + INTERSTITIALS_MORE;
        return fetchInterstitials(interstitialsUrl, credentials, osVersion, deviceModel, language, location, LANDSCAPE, deviceType, height, width);
    }

    @Override
    public JSONObject fetchMorePortraitInterstitials(String credentials, String consumerId, String osVersion, String deviceModel, String language, String location, String deviceType, int height, int width) {
        String interstitialsUrl = BASEURL.toString() + INTERSTITIALS.toString() + "/" + consumerId + INTERSTITIALS_MORE;
        return fetchInterstitials(interstitialsUrl, credentials, osVersion, deviceModel, language, location, PORTRAIT, deviceType, height, width);
    }


    /**
     * Public, unlike the other helpers, so it can be called with any prebuilt base URL; it appends
     * nine query parameters and issues a GET.
     */
    public JSONObject fetchInterstitials(String interstitialsUrl, String credentials, String osVersion, String deviceModel, String language, String location, TapdaqUrlValue orientation, String deviceType, int height, int width) {

        Log.i("TAPDAQ", "Fetching interstitials from Tapdaq server. Parameters: " +
                OS_VERSION + "=" + osVersion + ", " +
                DEVICE_MODEL + "=" + deviceModel + ", " +
                LANGUAGE + "=" + language + ", " +
                LOCATION + "=" + location + ", " +
                OS + "=" + ANDROID + ", " +
                ORIENTATION + "=" + orientation + ", " +
                DEVICE_TYPE + "=" + deviceType + ", "+
                HEIGHT + "=" + height + ", " +
                WIDTH + "=" + width);

        // The OS parameter is always ANDROID, and height and width are sent as decimal strings, so
        // a height of 1920 becomes "1920".
        String fetchInterstitialsUrl = generateUrlWithParameters(interstitialsUrl,
                createParameters(
                        createParameterPair(OS_VERSION, osVersion),
                        createParameterPair(DEVICE_MODEL, deviceModel),
                        createParameterPair(LANGUAGE, language),
                        createParameterPair(LOCATION, location),
                        createParameterPair(OS, ANDROID),
                        createParameterPair(ORIENTATION, orientation),
                        createParameterPair(DEVICE_TYPE, deviceType),
                        createParameterPair(HEIGHT, Integer.toString(height)),
                        createParameterPair(WIDTH, Integer.toString(width))
                )
        );

        // A null result means either the request or the JSON parsing failed, and callers cannot
        // tell which.
        return getRequestJSON(credentials, fetchInterstitialsUrl);
    }
    //</editor-fold>

    //<editor-fold desc="HTTP Calls">
    private JSONObject getRequestJSON(String credentials, String url) {
        // The URL already carries the encoded query string, so the only thing added to the request
        // is the header below.
        HttpGet httpGet = new HttpGet(url);
        // Base64.NO_WRAP keeps line breaks out of the header value. Example:
        // "app:key" encodes to "YXBwOmtleQ==".
        String encodedCredentials = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
        // The header value is "Basic " followed by the encoded credentials, which
        // TapdaqServiceImpl builds as applicationId + ":" + clientKey.
        httpGet.setHeader("Authorization", "Basic " + encodedCredentials);
        HttpResponse response;
        try {
            HttpClient client = getNewHttpClient();
            response = client.execute(httpGet);
            // The body is parsed whatever the HTTP status is; a non-2xx body that is not a JSON
            // object also ends as null from getJsonObject.
            return getJsonObject(response);
        } catch (IOException e) {
            Log.e("TAPDAQ", "Failed to fetch the landscape interstitials.");
            e.printStackTrace();
            // Network failures surface as null, the same value getJsonObject returns on parse
            // errors.
            return null;
        }
    }

    private JSONObject getJsonObject(HttpResponse response) {
        InputStream inputStream;
        StringBuilder responseStrBuilder = new StringBuilder();
        String inputStr;
        try {
            // The broad catch below covers failures while reading the entity as well as
            // JSONException from parsing.
            inputStream = response.getEntity().getContent();
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // readLine strips line terminators, so the lines of the body are concatenated with no
            // separators before parsing.
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            // new JSONObject requires the whole body to be a single JSON object; a top-level array
            // throws JSONException, and the catch turns that into null.
            return new JSONObject(responseStrBuilder.toString());
        } catch (Exception e) {
            Log.e("TAPDAQ", "Failed to transform response to JSON.");
            Log.e("TAPDAQ", "Exception: " + e.getClass().getName() + ", " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private int postRequest(String credentials, String url, List<NameValuePair> parameters) {
        HttpPost httppost = new HttpPost(url);
        String encodedCredentials = new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
        httppost.setHeader("Authorization", "Basic " + encodedCredentials);
        HttpResponse response;
        try {
            // UrlEncodedFormEntity's constructor can throw UnsupportedEncodingException, which is
            // an IOException, so the catch below covers it too.
            httppost.setEntity(new UrlEncodedFormEntity(parameters));
            HttpClient client = getNewHttpClient();
            response = client.execute(httppost);

            // Only the status code is read; the response body is never consumed.
            return response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            e.printStackTrace();
            // 0 is not a real HTTP status, so callers can read it as "no response received".
            return 0;
        }
    }
    //</editor-fold>

    //<editor-fold desc="URL and Parameter Helper">
    private BasicNameValuePair createParameterPair(TapdaqUrlParameters parameterKey, TapdaqUrlValue parameterValue) {
        // Overload for enum values, which are stored through toString(); it is used for the OS and
        // orientation values.
        return new BasicNameValuePair(parameterKey.toString(), parameterValue.toString());
    }

    private BasicNameValuePair createParameterPair(TapdaqUrlParameters parameterKey, String parameterValue) {
        return new BasicNameValuePair(parameterKey.toString(), parameterValue);
    }

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list, so parameters cannot be added or
     * removed afterwards.
     */
    private List<NameValuePair> createParameters(NameValuePair... parameterPar) {
        return Arrays.asList(parameterPar);
    }

    private String generateUrlWithParameters(String baseUrl, List<NameValuePair> queryParameters) {
        // URLEncodedUtils.format joins the pairs with "&" and form-encodes names and values in
        // UTF-8, so the value "a b" is sent as "a+b".
        return baseUrl + "?" + URLEncodedUtils.format(queryParameters, "UTF-8");
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    HttpClient getNewHttpClient() {
        // Each call creates a new DefaultHttpClient, so requests share no connections or cookies.
        // Being package-private and non-final, the method can be overridden by a subclass in this
        // package to supply another client.
        return new DefaultHttpClient();
    }
    //</editor-fold>

}
