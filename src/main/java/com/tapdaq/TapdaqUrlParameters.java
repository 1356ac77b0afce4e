/*
 * Maps each URL query parameter to the exact key the API expects. toString returns that key, so
 * string concatenation yields the key instead of the constant name. For example, OS_VERSION gives
 * "deviceVersion" and INTERSTITIAL_APPLICATION_ID gives "receiverId".
 */
package com.tapdaq;

enum TapdaqUrlParameters {

    CONSUMER_ID("consumerId"),
    DEVICE_MODEL("deviceModel"),
    OS_VERSION("deviceVersion"),
    LANGUAGE("locale"),
    LOCATION("location"),
    COUNTRY("country"),
    OS("operatingSystem"),
    SIGNAL_STRENGTH("signalStrength"),
    CAMPAIGN_ID("campaignId"),
    CREATIVE_ID("creativeId"),
    INTERSTITIAL_APPLICATION_ID("receiverId"),
    ORIENTATION("orientation"),
    HEIGHT("height"),
    WIDTH("width"),
    DEVICE_TYPE("deviceModelType");

    private final String parameter;

    TapdaqUrlParameters(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        return parameter;
    }
}
