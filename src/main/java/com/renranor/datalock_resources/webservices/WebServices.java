package com.renranor.datalock_resources.webservices;

/**
 * Web service addresses. Every endpoint is BASE_URL plus a path ending in "?"; callers append the
 * query string by hand, either "name=value&..." or "&driveInfo=..." (which gives "?&driveInfo=...",
 * an empty first parameter that servers ignore). A call that carries a password (and the remote-wipe
 * login) sends those as POST form fields instead, so that no URL holds them; all are answered with XML.
 */
public class WebServices {

    /**
     * The one place the server address is set.
     */
    public static final String BASE_URL = "http://127.0.0.1:8089/";

    public static final String ENABLE_RESTORE_PASSWORD = BASE_URL + "EnableRestorePassword?";
    public static final String ENABLE_2FA = BASE_URL + "Enable2FA?";
    public static final String VALIDATE_2FA = BASE_URL + "Validate2FA?";
    public static final String RESTORE_DRIVE_PASSWORD = BASE_URL + "RestoreDrivePassword?";
    public static final String CHANGE_RESTORE_DRIVE_PASSWORD = BASE_URL + "ChangeRestoreDrivePassword?";
    public static final String PURCHASE_REMOTE_WIPE_LICENCE = BASE_URL + "PurchaseRemoteWipeLicense?";
    public static final String SET_REMOTE_WIPE_RESET = BASE_URL + "SetRemoteWipeDriveReset?";
    public static final String CHECK_REMOTE_WIPE_RESET = BASE_URL + "CheckRemoteWipeDriveReset?";

    /**
     * Sent as clientAppCode, identifying this app to the server.
     */
    public static final String CLIENTCODE_BT = "DataLockBT";

    /**
     * Appended to a password before hashing it with SimpleSHA.SHA1.
     */
    public static final String API_SALT = "DataLockBTSalt";

    private WebServices() {
    }
}
