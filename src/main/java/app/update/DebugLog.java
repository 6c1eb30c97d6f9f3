/*
 * Thin wrappers over android.util.Log at verbose, info and debug levels, plus a JSON field lookup
 * that always returns a string.
 */
package app.update;

import android.util.Log;

import org.json.JSONObject;

/**
 * 日志工具类
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    // 取字段的字符串值，没有该字段时返回""
    public static String getJsonString(JSONObject jsonObject, String key) {
        // A value that is not a string, such as the number 5, comes back in string form, "5".
        return jsonObject.optString(key);
    }
}
