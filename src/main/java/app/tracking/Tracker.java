/*
 * Posts report and log JSON to a gateway over OkHttp, building each URL from
 * TrackerProvider.gatewayUrl plus a path. send turns a DataReportRequest into an appid, bizType
 * and bizData body, posts it to /report and folds the answer into a DataReportResult without ever
 * throwing. logCollect checks that its input is JSON and posts it unchanged to /log, returning
 * only whether the status was successful.
 */
package app.tracking;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * @description: 上报客户端，把请求以JSON发到上报网关
 */
public class Tracker {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public final OkHttpClient client = new OkHttpClient();
    public final String appid;

    public Tracker(String appid) {
        this.appid = appid;
    }

    public DataReportResult send(DataReportRequest request) {
        DataReportResult result = new DataReportResult();
        try {
            JSONObject body = new JSONObject();
            body.put("appid", appid);
            body.put("bizType", request.bizType);
            body.put("bizData", new JSONObject(request.bizData));
            // try-with-resources closes the response, so its connection is released even when the
            // answer cannot be parsed.
            try (Response response = post("/report", body.toString())) {
                JSONObject answer = new JSONObject(response.body().string());
                // Success needs both a 2xx status and "success": true in the body; a missing flag
                // counts as false.
                result.success = response.isSuccessful() && answer.optBoolean("success");
                result.message = answer.optString("message");
            }
        } catch (Exception e) {
            // Any failure, such as no connection, a non-JSON answer or a bad URL, leaves success
            // at its default false and puts the exception text in message.
            result.message = e.toString();
        }
        return result;
    }

    public boolean logCollect(String json) throws JSONException {
        // Parsing first means malformed input throws to the caller before any request is made.
        new JSONObject(json);//不是JSON则抛出JSONException
        try (Response response = post("/log", json)) {
            return response.isSuccessful();
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    public final Response post(String path, String json) throws IOException {
        Request request = new Request.Builder()
                .url(TrackerProvider.gatewayUrl + path)
                .post(RequestBody.create(JSON, json))
                .build();
        // execute() blocks the calling thread until the response arrives; the caller owns the
        // returned Response and must close it.
        return client.newCall(request).execute();
    }
}
