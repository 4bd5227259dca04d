package com.renranor.datalock_bt;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.securedatalock_bt";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "secureDataLock";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "1.27";
}
