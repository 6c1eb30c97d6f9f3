/*
 * Converts between the app's TrackRequest/TrackResponse models and the report request and result
 * types that Tracker sends, copying field by field.
 */
package app.tracking.model;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

public class TrackMapper {

    public static DataReportRequest toDataReportRequest(TrackRequest request) {
        DataReportRequest dataReportRequest = new DataReportRequest();
        dataReportRequest.bizType = request.eventKey;
        // The map is assigned, not copied, so the request and the report share the same parameter
        // map instance.
        dataReportRequest.bizData = request.params;
        return dataReportRequest;
    }

    public static TrackResponse toTrackResponse(DataReportResult result) {
        TrackResponse response = new TrackResponse();
        response.success = result.success;
        // Only success and message are carried over to the app's response type.
        response.message = result.message;
        return response;
    }
}
