package com.tapdaq;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for this library. Converts the campaigns JSON returned by the server into interstitials.
 */
class JSONToTapdaqInterstitialsTransformer {
    /**
     * Never returns null. If a JSONException occurs, parsing stops and the interstitials already
     * added are returned. A missing campaigns key gives an empty list.
     */
    public static List<TapdaqInterstitial> transform(JSONObject returnedJsonObjectFromServer) {
        List<TapdaqInterstitial> interstitials = new LinkedList<>();
        try {
            final JSONArray interstitialData = returnedJsonObjectFromServer.getJSONArray(TapdaqJSONKeys.CAMPAIGNS.toString());

            // If interstitialData.length == 0, it just won't execute this code.
            for (int i = 0; i < interstitialData.length(); i++) {
                // All four fields are required. A campaign missing any of them ends parsing for
                // itself and for every campaign after it.
                String applicationId = interstitialData.getJSONObject(i).getString(TapdaqJSONKeys.APPLICATION_ID.toString());
                String campaignId    = interstitialData.getJSONObject(i).getString(TapdaqJSONKeys.CAMPAIGN_ID.toString());
                String url           = interstitialData.getJSONObject(i).getString(TapdaqJSONKeys.URL.toString());
                JSONObject creative  = interstitialData.getJSONObject(i).getJSONObject(TapdaqJSONKeys.CREATIVE.toString());
                String creativeId    = creative.getString(TapdaqJSONKeys.CREATIVE_ID.toString());

                // A creative without image data, or whose data decodes to no image, is skipped
                // without error.
                if (hasFiledata(creative)){
                    Bitmap interstitialImage = getImageFiledata(creative);
                    if (interstitialImage != null)
                        interstitials.add(new TapdaqInterstitial(campaignId, creativeId, applicationId, url, interstitialImage));
                }
            }
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Failed to convert JSON to TapdaqIntersitial.");
            e.printStackTrace();
        }
        return interstitials;
    }

    /**
     * True only if the creative has the image data key, whatever its value.
     */
    private static boolean hasFiledata(JSONObject creative) {
        Iterator creativeKeys = creative.keys();
        while (creativeKeys.hasNext()){
            if (creativeKeys.next().equals(TapdaqJSONKeys.IMAGE_DATA.toString()))
                return true;
        }
        return false;
    }

    private static Bitmap getImageFiledata(JSONObject creative) throws JSONException {
        return stringToBitMap(creative.getString(TapdaqJSONKeys.IMAGE_DATA.toString()));
    }

    /**
     * Decodes Base64 image data into a bitmap. Returns null if the text isn't valid Base64;
     * BitmapFactory also returns null for bytes it can't decode. The caller skips the interstitial
     * then.
     */
    private static Bitmap stringToBitMap(String s) {
        try {
            byte[] encodeByte = Base64.decode(s, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
}
