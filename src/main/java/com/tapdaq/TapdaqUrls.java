/*
 * The API base address and endpoint paths. toString returns the stored string, so the pieces can
 * be joined by concatenation.
 */
package com.tapdaq;

enum TapdaqUrls {

    /**
     * Read once, when the enum class initialises, so the tapdaq.baseUrl system property must be
     * set before then to replace the default.
     */
    BASEURL(System.getProperty("tapdaq.baseUrl", "https://api.tapdaq.com")),
    ACTIVATE("/v1/activate/sdk"),
    BOOTUP("/v1/analytics/bootup"),
    CLICK("/v1/analytics/click"),
    INTERSTITIALS("/v1/interstitials"),
    INTERSTITIALS_MORE("/more"),
    IMPRESSION("/v1/analytics/impression");

    private final String url;

    TapdaqUrls(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
