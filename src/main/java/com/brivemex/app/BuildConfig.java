package com.brivemex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brivemex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "2.6.0";
    public static final String DEFAULT_API_BASE = "https://api.app-host.example";
    public static final boolean ENABLE_OTA_UPDATE = true;
}
