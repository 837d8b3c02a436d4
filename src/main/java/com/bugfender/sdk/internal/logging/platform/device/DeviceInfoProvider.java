/*
 * Lists the device and OS facts that match the fields of AppInfo, DeviceInfo and SessionInfo's
 * Builder; only the storage and RAM sizes are numbers.
 */
package com.bugfender.sdk.internal.logging.platform.device;

public interface DeviceInfoProvider {

    String getPlatform();

    String getOsVersion();

    String getModel();

    String getLanguage();

    String getBrand();

    String getManufacturer();

    String getLocale();

    String getScreenSize();

    long getTotalStorage();

    long getTotalRam();

    String getCountry();

    String getDeviceId();

    String getSerialNumber();

    String getInstallId();

}
