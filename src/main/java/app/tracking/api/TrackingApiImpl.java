/*
 * Holds one process-wide TrackingApi and its Tracker in static fields, both created on the first
 * getInstance call that has a context. Both methods forward to that tracker, and send converts the
 * request and the result through TrackMapper. getInstance must therefore have run before either
 * method is called.
 */
package app.tracking.api;

import android.content.Context;

import app.tracking.Tracker;
import app.tracking.TrackerFactory;
import app.tracking.model.TrackMapper;
import app.tracking.model.TrackRequest;
import app.tracking.model.TrackResponse;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import org.json.JSONException;

/**
 * @description:
 */
public class TrackingApiImpl implements TrackingApi {

    public static TrackingApi api;

    public static Tracker tracker;

    public static TrackingApi getInstance(Context context, String appId) {
        if (context == null) {
            return null;
        }

        // Only the first call's context and appId build the tracker; later calls return the same
        // instance and ignore their arguments.
        if (null == api) {
            tracker= TrackerFactory.getTracker(context,appId);
            api = new TrackingApiImpl();
        }
        return api;
    }

    @Override
    public TrackResponse send(TrackRequest request) throws InterruptedException {
        DataReportRequest dataReportRequest = TrackMapper.toDataReportRequest(request);
        return TrackMapper.toTrackResponse(tracker.send(dataReportRequest));
    }

    @Override
    public boolean logCollect(String json) throws JSONException {
        return tracker.logCollect(json);
    }
}
