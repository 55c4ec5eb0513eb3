package com.obvizo.v2;

public class CommonConstants {

    // The scheme that SplashscreenActivity's intent filter accepts.
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "beachguideapp://";
}
