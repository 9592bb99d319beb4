/*
 * Holds string constants for external services, read as static fields; as static final
 * compile-time constants, their values are copied into each class that uses them, so changing one
 * requires recompiling those classes.
 */
package com.allanor.timerplus;

public class APIKeys {
	
    public static final String MOPUB_PHONE_KEY = "YOUR_MOPUB_PHONE_KEY";
    public static final String MOPUB_TABLET_KEY = "YOUR_MOPUB_TABLET_KEY";
    public static final String CRITERCISM_APP_ID = "YOUR_CRITTERCISM_APP_ID";
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
    public static final String TAPSTREAM_ACCOUNT_NAME = "YOUR_TAPSTREAM_ACCOUNT_NAME";
    public static final String TAPSTREAM_SECRET = "YOUR_TAPSTREAM_SECRET";
    
    public static final String TAPJOY_APPID = "YOUR_TAPJOY_APP_ID";
    public static final String TAPJOY_SECRET = "YOUR_TAPJOY_SECRET";
}
