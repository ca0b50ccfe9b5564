package com.albelix.myfitapplib;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.albelix.timeoutfitness";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 520400;
    public static final String VERSION_NAME = "107.2";
    public static final boolean SHOW_LOGS = false;
}
