/*
 * Wraps an event key and its parameters in a TrackRequest and passes it to the tracking API built
 * for this app's own package name.
 */
package app.report;

import android.content.Context;

import app.tracking.TrackerFactory;
import app.tracking.model.TrackRequest;

import java.util.Map;

/**
 * @description: 把事件交给上报接口
 */
public final class ReportSender {

    public static void send(Context context, String eventKey, Map<String, String> params) throws InterruptedException {
        TrackRequest request = new TrackRequest();
        request.eventKey = eventKey;
        request.params = params;
        TrackerFactory.getTrackingApi(context, context.getPackageName()).send(request);
    }
}
