/*
 * Stand-in for the host's record of an app's use, kept as JSON by the host.
 */
package com.tencent.qqpimsecure.model;

import org.json.JSONObject;

public class SoftwareUseageInfo {
    public String appName;
    /** Time in the foreground, ms. */
    public long useTime;
    /** Time in the foreground, minutes. */
    public int usageValue;

    public static SoftwareUseageInfo parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            SoftwareUseageInfo info = new SoftwareUseageInfo();
            info.appName = object.optString("appName");
            info.useTime = object.optLong("useTime");
            info.usageValue = object.optInt("usageValue");
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
