/*
 * Holds one ad ready for display: the ids used when reporting impressions and clicks, the target
 * URL and the image. Every field is final except the clicked flag, which only getClickedCopy sets,
 * and it sets it on a new instance that shares the same Bitmap reference.
 */
package com.tapdaq;

import android.graphics.Bitmap;

class TapdaqInterstitial {
    private final String campaignId;
    private final String creativeId;
    private final String applicationId;
    private final String url;
    private final Bitmap image;

    private boolean hasBeenClicked;

    public TapdaqInterstitial(String campaignId, String creativeId, String applicationId, String url, Bitmap image) {
        this.campaignId = campaignId;
        this.creativeId = creativeId;
        this.applicationId = applicationId;
        this.url = url;
        this.image = image;
        this.hasBeenClicked = false;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * A click produces a copy instead of changing this object, so anyone holding the original
     * still sees hasBeenClicked() as false.
     */
    public TapdaqInterstitial getClickedCopy() {
        TapdaqInterstitial clickedCopy = new TapdaqInterstitial(campaignId, creativeId, applicationId, url, image);
        clickedCopy.hasBeenClicked = true;
        return clickedCopy;
    }

    public boolean hasBeenClicked() {
        return hasBeenClicked;
    }
}
