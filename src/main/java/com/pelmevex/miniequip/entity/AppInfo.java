package com.pelmevex.miniequip.entity;

/**
 * The phone and app facts sent to the record server when the app comes online.
 */
public class AppInfo {
    private String appVersion;
    private String osId;
    private String osType;
    private String osVersion;
    private String timeStamp;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsId(String osId) {
        this.osId = osId;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
