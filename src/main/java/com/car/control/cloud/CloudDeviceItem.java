/*
 * Holds one cloud device for the device list: a display name, a device id taken from the serial
 * number, an alias and a numeric status.
 */
package com.car.control.cloud;

public class CloudDeviceItem {
    private String name;
    /**
     * Starts at 0, which the list shows as offline; 1 is shown as online and 2 as standby.
     */
    private int status = 0;
    private String deviceId;
    private String alias = "";

    public CloudDeviceItem(String name, String serialNumber) {
        this.name = name;
        this.deviceId = serialNumber;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return this.name;
    }

    public int getStatus() {
        return this.status;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
