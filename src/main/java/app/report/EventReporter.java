/*
 * Reports one custom event that carries a single encrypted parameter. The value is encrypted with
 * the key from Encryptor.getKey and sent under paramKey through ReportSender. Calls with an empty
 * event key, an empty parameter key or a null context are dropped, and any error during encryption
 * or sending is swallowed.
 */
package app.report;

import android.content.Context;

import app.util.StringUtils;
import app.util.crypto.Encryptor;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 自定义事件上报
 */
public final class EventReporter {

    /**
     * 事件上报
     */
    public synchronized static void report(Context context, String eventKey, String paramKey, String param) {
        if (StringUtils.isEmpty(eventKey) || StringUtils.isEmpty(paramKey) || context == null) {
            return;
        }

        try {
            param = Encryptor.encrypt(Encryptor.getKey(), param);
            Map<String, String> params = new HashMap<String, String>();
            params.put(paramKey, param);

            ReportSender.send(context, eventKey, params);
        } catch (Throwable e) {
        }
    }
}
