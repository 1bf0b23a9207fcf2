/*
 * Holds one log file together with the app and device metadata that goes with it. initAWSParamItem
 * fills nearly every field in one pass, reading app fields from AppConfigManager and device fields
 * from the ShareDeviceUtils singleton. It then derives object_key from the file's name and stores
 * the file itself. client_ip is not touched by that pass and is set only through its setter. The
 * other fields can be read or overwritten afterwards through plain getters and setters.
 */
package com.cynorix.msdk.core.xlog;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;

import java.io.File;
import java.util.UUID;

public class AWSParamItem {
    private int app_id;
    private String app_name;
    private String app_version;
    private String package_name;
    private String store;
    private String sdk_version;
    private String os;
    private String os_version;
    private String system_language;
    private String brand;

    private String model;
    private int screen_height;
    private int screen_width;
    private int system_memory;

    private int system_disk;
    private String cpu_type;
    private int cpu_cores;
    private int is_emulator;
    private int zone_offset;
    /**
     * The file's name with a random UUID inserted, so each initAWSParamItem call produces a new
     * value for log files.
     */
    private String object_key;//UUID
    /**
     * Stays null unless setClient_ip is called.
     */
    private String client_ip;
    /**
     * Excluded from toString, which prints only the scalar fields.
     */
    private File file_upload;//obj文件

    /**
     * The (int) cast on the config object unboxes an Integer. A missing app_id throws
     * NullPointerException and a value of another type throws ClassCastException, leaving the
     * remaining fields unset. Call this before reading any getter, or the getters return defaults.
     */
    public void initAWSParamItem(File file) {
        this.app_id = (int) AppConfigManager.getAppConfig("app_id");
        this.app_name = (String) AppConfigManager.getAppConfig("app_name");
        this.app_version = ShareDeviceUtils.getInstance().GetAppVersion();
        this.package_name = (String) AppConfigManager.getAppConfig("package_name");
        this.store = (String) AppConfigManager.getAppConfig("store");
        // sdk_version is a fixed literal here, not read from config.
        this.sdk_version = "1.3.0.42";
        this.os = ShareDeviceUtils.getInstance().GetOs();
        this.os_version = ShareDeviceUtils.getInstance().GetOsVersion();
        this.system_language = ShareDeviceUtils.getInstance().GetSystemLanguage();
        this.brand = ShareDeviceUtils.getInstance().GetBrand();
        this.model = ShareDeviceUtils.getInstance().GetDeviceModel();
        this.screen_height = Integer.valueOf(ShareDeviceUtils.getInstance().GetScreenHeight());
        this.screen_width = Integer.valueOf(ShareDeviceUtils.getInstance().GetScreenWidth());
        this.system_memory = Integer.valueOf(ShareDeviceUtils.getInstance().GetSystemMemory());
        this.system_disk = Integer.valueOf(ShareDeviceUtils.getInstance().GetSystemDisk());
        this.cpu_type = ShareDeviceUtils.getInstance().GetCpuType();
        this.cpu_cores = Integer.valueOf(ShareDeviceUtils.getInstance().GetCpuCores());
        this.is_emulator = Integer.valueOf(Integer.valueOf(ShareDeviceUtils.getInstance().GetEmulatorType()));
        this.zone_offset = Integer.valueOf(ShareDeviceUtils.getInstance().GetZoneOffset());
        // A null file gives an empty object_key, while file_upload is still set to null.
        this.object_key = getFileUUIDName(file);
        this.file_upload = file;
    }

    /**
     * Only names containing "MSDKLog_And" get the UUID, and every occurrence of that text is
     * replaced. Example: "MSDKLog_And_1.log" becomes "MSDKLog_And_<uuid>_1.log". Any other name is
     * returned unchanged, so its key is not unique. A null file returns an empty string.
     */
    public String getFileUUIDName(File file) {
        if (file == null) {
            return "";
        }
        String fileName = file.getName();
        String uuid = UUID.randomUUID().toString();
        if (fileName.contains("MSDKLog_And")) {
            fileName = fileName.replace("MSDKLog_And", "MSDKLog_And_" + uuid);
        }
        return fileName;
    }

    public int getApp_id() {
        return app_id;
    }

    public void setApp_id(int app_id) {
        this.app_id = app_id;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getSdk_version() {
        return sdk_version;
    }

    public void setSdk_version(String sdk_version) {
        this.sdk_version = sdk_version;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }

    public String getSystem_language() {
        return system_language;
    }

    public void setSystem_language(String system_language) {
        this.system_language = system_language;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getScreen_height() {
        return screen_height;
    }

    public void setScreen_height(int screen_height) {
        this.screen_height = screen_height;
    }

    public int getScreen_width() {
        return screen_width;
    }

    public void setScreen_width(int screen_width) {
        this.screen_width = screen_width;
    }

    public int getSystem_memory() {
        return system_memory;
    }

    public void setSystem_memory(int system_memory) {
        this.system_memory = system_memory;
    }

    public int getSystem_disk() {
        return system_disk;
    }

    public void setSystem_disk(int system_disk) {
        this.system_disk = system_disk;
    }

    public String getCpu_type() {
        return cpu_type;
    }

    public void setCpu_type(String cpu_type) {
        this.cpu_type = cpu_type;
    }

    public int getCpu_cores() {
        return cpu_cores;
    }

    public void setCpu_cores(int cpu_cores) {
        this.cpu_cores = cpu_cores;
    }

    public int getIs_emulator() {
        return is_emulator;
    }

    public void setIs_emulator(int is_emulator) {
        this.is_emulator = is_emulator;
    }

    public int getZone_offset() {
        return zone_offset;
    }

    public void setZone_offset(int zone_offset) {
        this.zone_offset = zone_offset;
    }

    public String getObject_key() {
        return object_key;
    }

    public void setObject_key(String object_key) {
        this.object_key = object_key;
    }

    public String getClient_ip() {
        return client_ip;
    }

    public void setClient_ip(String client_ip) {
        this.client_ip = client_ip;
    }

    public File getFile_upload() {
        return file_upload;
    }

    public void setFile_upload(File file_upload) {
        this.file_upload = file_upload;
    }

    /**
     * Lists every field except file_upload. String fields are single-quoted and int fields are
     * printed bare.
     */
    @Override
    public String toString() {
        return "AWSParamItem{" +
                "app_id=" + app_id +
                ", app_name='" + app_name + '\'' +
                ", app_version='" + app_version + '\'' +
                ", package_name='" + package_name + '\'' +
                ", store='" + store + '\'' +
                ", sdk_version='" + sdk_version + '\'' +
                ", os='" + os + '\'' +
                ", os_version='" + os_version + '\'' +
                ", system_language='" + system_language + '\'' +
                ", brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", screen_height=" + screen_height +
                ", screen_width=" + screen_width +
                ", system_memory=" + system_memory +
                ", system_disk=" + system_disk +
                ", cpu_type='" + cpu_type + '\'' +
                ", cpu_cores=" + cpu_cores +
                ", is_emulator=" + is_emulator +
                ", zone_offset=" + zone_offset +
                ", object_key='" + object_key + '\'' +
                ", client_ip='" + client_ip + '\'' +
                '}';
    }
}
