package com.bugfender.config;

public final class BuildConfig {

    public static final String PACKAGE_NAME = "com.bugfender.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 20170330;
    public static final String VERSION_NAME = "0.7.5";
    public static final boolean DEBUG = false;

}
