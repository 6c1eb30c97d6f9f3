/*
 * Static entry points for tracking. Each returns null for a null context; otherwise it delegates
 * to TrackerProvider for a new tracker, or to TrackingApiImpl for its shared instance.
 */
package app.tracking;

import android.content.Context;

import app.tracking.api.TrackingApi;
import app.tracking.api.TrackingApiImpl;

/**
 * @description:
 */
public class TrackerFactory {

    /**
     * 获取tracker实例
     *
     * @param context
     * @return
     */
    public static Tracker getTracker(Context context, String appid) {
        if (context == null) {
            //如果context为空则返回null
            return null;
        }
        //创建tracker
        return TrackerProvider.create(context, appid);
    }


    /**
     * 获取sessionId
     *
     * @return
     */
    public static String getSessionId() {
        // Always returns null; no session id is kept here.
        return null;
    }

    public static TrackingApi getTrackingApi(Context context, String appId){
        if (context == null) {
            return null;
        }
        return TrackingApiImpl.getInstance(context, appId);
    }
}
