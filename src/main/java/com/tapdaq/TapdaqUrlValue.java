/*
 * Fixed parameter values sent to the API. toString returns the wire string, so TABLET gives
 * "Tablet" instead of the constant name.
 */
package com.tapdaq;

enum TapdaqUrlValue {
    ANDROID("Android"),
    LANDSCAPE("landscape"),
    PORTRAIT("portrait"),
    TABLET("Tablet"),
    PHONE("Phone");

    private final String value;

    TapdaqUrlValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
