/*
 * Maps each field used in the interstitial JSON to its wire name, which toString() returns; for
 * example, CREATIVE_ID gives "id".
 */
package com.tapdaq;

enum TapdaqJSONKeys {
    CAMPAIGNS("campaigns"),
    CREATIVE("creative"),
    CAMPAIGN_ID("campaignId"),
    APPLICATION_ID("appId"),
    CREATIVE_ID("id"),
    IMAGE_DATA("filedata"),
    URL("url");

    private final String jsonKey;

    TapdaqJSONKeys(String jsonKey) {
        this.jsonKey = jsonKey;
    }

    @Override
    public String toString() {
        return jsonKey;
    }
}
