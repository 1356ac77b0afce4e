/*
 * Holds the preferences file name and the keys under which TapdaqInitializerRunnable stores the
 * credentials and the orientation support.
 */
package com.tapdaq;

final class TapdaqSharedPreferencesKeys {
    public static final String NAME = "tapdaq";
    public static final String CLIENT_KEY = "clientKey";
    public static final String APPLICATION_ID = "applicationId";
    public static final String ORIENTATION_SUPPORT = "orientationSupport";
    public static final String CONSUMER_ID = "consumerId";
}
