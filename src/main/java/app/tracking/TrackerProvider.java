/*
 * Builds Tracker instances and holds the gateway base address that every Tracker request URL
 * starts with.
 */
package app.tracking;

import android.content.Context;

/**
 * @description: 创建上报客户端
 */
public class TrackerProvider {

    public static String gatewayUrl = "";//上报网关地址

    /**
     * context is not used; only appid reaches the Tracker.
     */
    public static Tracker create(Context context, String appid) {
        return new Tracker(appid);
    }
}
