/*
 * Stores per-device lock settings, passwords, PINs and admin flags in the "settings_data"
 * preferences file through the get/set helpers of SharedPreferenceManager, which append the
 * current device address to every key. getInstance hands out one shared object and resets its
 * device address on each call, so every later read or write goes to whichever device was named
 * last. Getters give false, 0 or an empty string for anything never stored. The two delete methods
 * remove a fixed set of keys for the current device only, while clearUserData wipes the whole file
 * for every device.
 */
package com.renranor.datalock_resources.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsDataManager extends SharedPreferenceManager {

    /**
     * Each key is stored with "_" and the device address appended, so "read_only" for address X1
     * is saved as "read_only_X1".
     */
    public static String QUERY_USER_PASSWORD = "user_password";
    public static String QUERY_PASSWORD = "device_password";
    public static String QUERY_REMEMBER_PASSWORD = "remember_password";
    public static String QUERY_USER_PASSWORD_CREATED = "is_user_password_created";
    public static String NEED_TO_SET_INACTIVITY_TIMEOUT = "NEED_TO_SET_INACTIVITY_TIMEOUT";
    public static String QUERY_SET_READ_ONLY = "read_only";
    public static String QUERY_SET_INACTIVITY_AUTOLOCK = "inactivity_timeout";
    public static String QUERY_INACTIVITY_AUTOLOCK_PROHIBITED = "inactivity_timeout_prohibited";
    public static String QUERY_TOUCH_ID_ENABLED = "touch_id_enabled";

    public static String QUERY_2FA_ENABLED =  "2FA_enabled";
    public static String QUERY_LOCK_OVERRIDE =  "QUERY_LOCK_OVERRIDE";
    public static String QUERY_SELF_DESTRUCT_PIN =  "QUERY_SELF_DESTRUCT_PIN";
    public static String BOOL_QUERY_SELF_DESTRUCT_PIN =  "BOOL_QUERY_SELF_DESTRUCT_PIN";
    public static String QUERY_RECOVERY_PIN =  "QUERY_RECOVERY_PIN";
    public static String BOOL_QUERY_RECOVERY_PIN =  "BOOL_QUERY_RECOVERY_PIN";
    public static String QUERY_DUO_DRIVE_OPTION = "QUERY_DUO_DRIVE_OPTION";
    public static String IS_CREATE_PASSWORD_ALLOWED = "IS_CREATE_PASSWORD_ALLOWED";
    public static final String QUERY_PROXIMITY_AUTOLOCK_ = "QUERY_PROXIMITY_AUTOLOCK_";
    public static final String QUERY_PROXIMITY_AUTOLOCK_PROHIBITED_ = "QUERY_PROXIMITY_AUTOLOCK_PROHIBITED_";

    public static String QUERY_CHANGED_NAME = "changed_name";

    //Admin Settings
    private static final String QUERY_DEVICE_ID = "device_id";
    private static final String QUERY_DEVICE_SERIAL_NUMBER = "device_serial_number";
    private static final String QUERY_REMEMBER_PASSWORD_ENABLED = "remember_password_enabled";
    private static final String QUERY_PASSWORD_RECOVERY_STATUS = "password_recovery_status";
    private static final String QUERY_REMOTE_WIPE_STATUS = "remote_wipe_status";
    private static final String QUERY_ADMIN_PASSWORD = "admin_password";
    public static final String QUERY_DEFAULT_ADMIN_PASSWORD = "default_admin_password";
    public static final String QUERY_RM_ENFORCED = "rm_enforced";

    /**
     * Key for the stored username; it is private and not static, so only the username accessors
     * below reach it.
     */
    private String QUERY_USERNAME = "query_username";
    /**
     * The single instance handed out by getInstance; it is created on the first call and never
     * replaced.
     */
    private static SettingsDataManager settingsDataManager;
    String dataOfDevice;

    /**
     * Built directly, the object keeps the "_null" key suffix set by the parent constructor until
     * setDeviceAddress runs, which getInstance does right after construction.
     */
    public SettingsDataManager(Context context){
        super(context,"settings_data");
    }
    /**
     * The context is only used on the first call. The address is replaced on every call, which
     * also retargets references already held: getInstance(c,"A") followed by getInstance(c,"B")
     * leaves the first reference reading "B" keys.
     */
    public static SettingsDataManager getInstance(Context context,String deviceAddress){
        if(settingsDataManager == null){
            settingsDataManager = new SettingsDataManager(context);
        }
        settingsDataManager.setDeviceAddress(deviceAddress);
        return settingsDataManager;
    }

    /**
     * The stored timeout defaults to 0 when never set, so an unset timeout counts as off, while a
     * stored 5 gives true.
     */
    public boolean isInActivityTimeoutTurnedOn(){
       return getInActivityTimeout()!=0;
    }

    /**
     * Clears the entire settings_data file through the passed context, so the settings of every
     * device address are removed, not just the current one; apply finishes the disk write in the
     * background.
     */
    public void clearUserData(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings_data", context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }
    /**
     * getStringData returns an empty string for a missing key, so both an absent and an empty name
     * fall back to the fixed default name.
     */
    public String getChangedName(){
        if(getStringData(QUERY_CHANGED_NAME)== null || getStringData(QUERY_CHANGED_NAME).isEmpty()){
            return "Datalock Pro";
        }
        return getStringData(QUERY_CHANGED_NAME);
    }

    public void setChangedName(String name){
        setStringData(QUERY_CHANGED_NAME,name);
    }

    /**
     * Removes these keys for the current device address only. Other keys stay stored, such as the
     * PIN-enabled flags, the step-away prohibited flag, the device id and serial, the user and
     * device passwords, the default admin password and the username.
     */
    public void deleteDevice() {
        clearItem(QUERY_ADMIN_PASSWORD);
        clearItem(QUERY_PASSWORD_RECOVERY_STATUS);
        clearItem(QUERY_REMOTE_WIPE_STATUS);
        clearItem(QUERY_RM_ENFORCED);
        clearItem(QUERY_SET_INACTIVITY_AUTOLOCK);
        clearItem(QUERY_SET_READ_ONLY);
        clearItem(QUERY_REMEMBER_PASSWORD);
        clearItem(QUERY_REMEMBER_PASSWORD_ENABLED);
        clearItem(QUERY_TOUCH_ID_ENABLED);
        clearItem(QUERY_INACTIVITY_AUTOLOCK_PROHIBITED);
        clearItem(QUERY_PROXIMITY_AUTOLOCK_);
        clearItem(QUERY_2FA_ENABLED);
        clearItem(QUERY_DUO_DRIVE_OPTION);
        clearItem(QUERY_LOCK_OVERRIDE);
        clearItem(QUERY_SELF_DESTRUCT_PIN);
        clearItem(QUERY_RECOVERY_PIN);
    }

    /**
     * Same removal as deleteDevice, except that the password recovery status is kept.
     */
    public void deleteDevicePreferences() {
        clearItem(QUERY_ADMIN_PASSWORD);

        clearItem(QUERY_REMOTE_WIPE_STATUS);
        clearItem(QUERY_RM_ENFORCED);
        clearItem(QUERY_SET_INACTIVITY_AUTOLOCK);
        clearItem(QUERY_SET_READ_ONLY);
        clearItem(QUERY_REMEMBER_PASSWORD);
        clearItem(QUERY_REMEMBER_PASSWORD_ENABLED);
        clearItem(QUERY_TOUCH_ID_ENABLED);
        clearItem(QUERY_INACTIVITY_AUTOLOCK_PROHIBITED);
        clearItem(QUERY_PROXIMITY_AUTOLOCK_);
        clearItem(QUERY_2FA_ENABLED);
        clearItem(QUERY_DUO_DRIVE_OPTION);
        clearItem(QUERY_LOCK_OVERRIDE);
        clearItem(QUERY_SELF_DESTRUCT_PIN);
        clearItem(QUERY_RECOVERY_PIN);
    }

    /**
     * The enabled flag lives under its own BOOL_ key, separate from the PIN string, so turning it
     * off leaves the stored PIN in place.
     */
    public boolean isSelfDestructPinEnabled() {
        return getBooleanData(BOOL_QUERY_SELF_DESTRUCT_PIN);
    }

    public boolean isRecoveryPinEnabled() {
        return getBooleanData(BOOL_QUERY_RECOVERY_PIN);
    }

    public boolean isCreatePasswordAllowed() {
        return getBooleanData(IS_CREATE_PASSWORD_ALLOWED);
    }
    public void setCreatePasswordAllowed(boolean allowed) {
         setBooleanData(IS_CREATE_PASSWORD_ALLOWED,allowed);
    }

    public void setEnableSelfDestructPin(boolean enabled) {
        setBooleanData(BOOL_QUERY_SELF_DESTRUCT_PIN,enabled);
    }

    public void setEnableRecoveryPin(boolean enabled) {
        setBooleanData(BOOL_QUERY_RECOVERY_PIN,enabled);

    }

    /**
     * This flag is kept apart from the timeout value itself and reads false until it is set for
     * this device.
     */
    public void setNeedToSetInactivityTimeout(boolean value){

        setBooleanData(NEED_TO_SET_INACTIVITY_TIMEOUT,value);
    }

    public boolean isNeedToSetInactivityTimeout() {
        return getBooleanData(NEED_TO_SET_INACTIVITY_TIMEOUT);
    }

    /**
     * Returns 0 when nothing was stored, which isInActivityTimeoutTurnedOn treats as off.
     */
    public int getInActivityTimeout(){
        return getIntegerData(QUERY_SET_INACTIVITY_AUTOLOCK);
    }
    public void setInActivityTimeout(int timeout){
         setIntegerData(QUERY_SET_INACTIVITY_AUTOLOCK,timeout);
    }

    /**
     * Both step-away key names already end with an underscore, so the stored key has two before
     * the address, e.g. "QUERY_PROXIMITY_AUTOLOCK__X1".
     */
    public boolean getStepAwayAutoLock(){
       return getBooleanData(QUERY_PROXIMITY_AUTOLOCK_);
    }
    public void setStepAwayAutoLock(boolean enabled){
        setBooleanData(QUERY_PROXIMITY_AUTOLOCK_,enabled);
    }

    /**
     * This prohibited flag is not among the keys cleared by deleteDevice or
     * deleteDevicePreferences.
     */
    public boolean getStepAwayAutoLockProhibited() {
        return getBooleanData(QUERY_PROXIMITY_AUTOLOCK_PROHIBITED_);
    }

    public void setStepAwayAutoLockProhibited(boolean prohibited) {
        setBooleanData(QUERY_PROXIMITY_AUTOLOCK_PROHIBITED_,prohibited);
    }
    public void set2FAEnable(boolean enabled) {
        setBooleanData(QUERY_2FA_ENABLED,enabled);
    }
    public boolean is2FAEnabled() {
       return getBooleanData(QUERY_2FA_ENABLED);
    }

    public void setPasswordRecoveryStatus(boolean passwordRecoveryStatus) {
        setBooleanData(QUERY_PASSWORD_RECOVERY_STATUS,passwordRecoveryStatus);
    }

    public boolean getPasswordRecoveryStatus() {
        return getBooleanData(QUERY_PASSWORD_RECOVERY_STATUS);
    }

    public void setRemoteWipeStatus(boolean remoteWipeStatus) {
        setBooleanData(QUERY_REMOTE_WIPE_STATUS,remoteWipeStatus);
    }

    public boolean getRemoteWipeStatus() {
        return getBooleanData(QUERY_REMOTE_WIPE_STATUS);
    }

    public void setSelfDestructPin(String pin) {
        setStringData(QUERY_SELF_DESTRUCT_PIN,pin);
    }
    /**
     * Returns an empty string, not null, when no PIN is stored for this device.
     */
    public String getSelfDestructPin() {
        return getStringData(QUERY_SELF_DESTRUCT_PIN);
    }

    public void setRecoveryPin(String pin) {
        setStringData(QUERY_RECOVERY_PIN,pin);

    }
    public String getRecoveryPin() {
        return getStringData(QUERY_RECOVERY_PIN);
    }

    public boolean getDuoDriveOption() {
        return getBooleanData(QUERY_DUO_DRIVE_OPTION);
    }

    public void setDuoDriveOption(boolean option) {
        setBooleanData(QUERY_DUO_DRIVE_OPTION,option);

    }

    public boolean getLockOverride() {
        return getBooleanData(QUERY_LOCK_OVERRIDE);
    }
    public void setLockOverride(boolean lockOverride) {
        setBooleanData(QUERY_LOCK_OVERRIDE,lockOverride);
    }

    /**
     * The admin password is per device and is cleared by both delete methods, while the default
     * admin password below is not.
     */
    public void setAdminPassword(String adminPassword) {
        setStringData(QUERY_ADMIN_PASSWORD,adminPassword);
    }

    public String getDefaultAdminPassword(){
        return getStringData(QUERY_DEFAULT_ADMIN_PASSWORD);
    }

    public void setDefaultAdminPassword(String password){
        setStringData(QUERY_DEFAULT_ADMIN_PASSWORD,password);
    }

    public String getAdminPassword() {

        return getStringData(QUERY_ADMIN_PASSWORD);
    }

    /**
     * Returns an empty string when no username was saved for this device.
     */
    public String getUsername(){
        return getStringData(QUERY_USERNAME);
    }

    public void setUsername(String username){
        setStringData(QUERY_USERNAME,username);
    }
    /**
     * The user and device passwords survive deleteDevice and deleteDevicePreferences; only
     * clearUserData or deleteAllDevices removes them.
     */
    public String getUserPassword() {
        return getStringData(QUERY_USER_PASSWORD);
    }

    public void setUserPassword(String userPassword) {
        setStringData(QUERY_USER_PASSWORD, userPassword);
    }

    public String getDevicePassword() {
        return getStringData(QUERY_PASSWORD);
    }

    public void setDevicePassword(String devicePassword) {
        setStringData(QUERY_PASSWORD, devicePassword);
    }

    public boolean getRmEnforced() {
        return getBooleanData(QUERY_RM_ENFORCED);
    }

    public void setRmEnforced(boolean rmEnabled) {
        setBooleanData(QUERY_RM_ENFORCED,rmEnabled);
    }

    public boolean isInactivityAutolockProhibited() {
        return getBooleanData(QUERY_INACTIVITY_AUTOLOCK_PROHIBITED);
    }

    public void setInactivityAutolockProhibited(boolean inactivityAutoLockProhibited) {
        setBooleanData(QUERY_INACTIVITY_AUTOLOCK_PROHIBITED,inactivityAutoLockProhibited);

    }

    /**
     * Reads the same "read_only" key as getReadOnly, so writing either the prohibited flag or the
     * read-only flag changes both getters.
     */
    public boolean isReadOnlyProhibited() {
        return getBooleanData(QUERY_SET_READ_ONLY);
    }

    public void setReadOnlyProhibited(boolean readOnlyProhibited) {
        setBooleanData(QUERY_SET_READ_ONLY,readOnlyProhibited);
    }

    /**
     * Shares the "remember_password" key with getRememberPassword; the separate
     * remember_password_enabled key is read by isRememberPasswordEnabled.
     */
    public boolean isRememberPasswordProhibited() {
        return getBooleanData(QUERY_REMEMBER_PASSWORD);
    }

    public void setRememberPasswordProhibited(boolean setRememberPasswordProhibited) {
        setBooleanData(QUERY_REMEMBER_PASSWORD,setRememberPasswordProhibited);

    }

    public boolean getReadOnly(){
        return getBooleanData(QUERY_SET_READ_ONLY);
    }
    public void setReadOnly(boolean readOnly) {
        setBooleanData(QUERY_SET_READ_ONLY,readOnly);
    }

    public boolean getRememberPassword(){
        return getBooleanData(QUERY_REMEMBER_PASSWORD);
    }
    public void setRememberPassword(boolean rememberPassword){
        setBooleanData(QUERY_REMEMBER_PASSWORD,rememberPassword);
    }

    /**
     * Serial number and device id are kept per address and are not cleared by either delete
     * method.
     */
    public String getDeviceSerialNumber(){
        return getStringData(QUERY_DEVICE_SERIAL_NUMBER);
    }

    public void setDeviceSerialNumber(String deviceSerialNumber){
        setStringData(QUERY_DEVICE_SERIAL_NUMBER,deviceSerialNumber);
    }
    
    public String getDeviceId(){
        return getStringData(QUERY_DEVICE_ID);
    }

    public void setDeviceId(String id){
        setStringData(QUERY_DEVICE_ID,id);
    }

    public boolean isRememberPasswordEnabled(){
        return getBooleanData(QUERY_REMEMBER_PASSWORD_ENABLED);

    }
    public void setRememberPasswordEnabled(boolean enabled){
         setBooleanData(QUERY_REMEMBER_PASSWORD_ENABLED,enabled);

    }
    /**
     * Reads the "is_user_password_created" key, the same flag setAdminPasswordAlreadySet writes,
     * and gives false until it is set for this device.
     */
    public boolean isAdminPasswordAlreadySet(){
        return getBooleanData(QUERY_USER_PASSWORD_CREATED);

    }

    public void setAdminPasswordAlreadySet(boolean alreadySet){
        setBooleanData(QUERY_USER_PASSWORD_CREATED,alreadySet);

    }

    /**
     * Backed by the "touch_id_enabled" key, so it returns whatever setTouchIDProhibited last
     * wrote, or false when never set.
     */
    public boolean getTouchIDProhibited() {
       return getBooleanData(QUERY_TOUCH_ID_ENABLED);
    }

    public void setTouchIDProhibited(boolean touchIDEnabled) {
        setBooleanData(QUERY_TOUCH_ID_ENABLED,touchIDEnabled);
    }
}
