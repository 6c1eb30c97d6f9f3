/*
 * Runs the reporting path against a MockWebServer under Robolectric. EventReporter must encrypt
 * parameter values and post them to /report, and must skip the request when the key, parameter
 * name or context is missing. TrackingApi must map the gateway's success and message fields into
 * TrackResponse, report failure when the server is gone, and return null when there is no context.
 * logCollect must pass valid JSON through unchanged, return the HTTP outcome as a boolean and
 * throw on malformed input before sending.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import app.report.EventReporter;
import app.tracking.TrackerFactory;
import app.tracking.TrackerProvider;
import app.tracking.api.TrackingApi;
import app.tracking.model.TrackRequest;
import app.tracking.model.TrackResponse;
import app.util.crypto.Encryptor;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every Tracker builds its URLs from this static base, so pointing it at this test's mock
        // server routes all traffic there.
        TrackerProvider.gatewayUrl = "http://" + server.getHostName() + ":" + server.getPort();
    }

    private static MockResponse answer(boolean success, String message) {
        // Builds the gateway's JSON answer; for example, answer(true, "ok") gives
        // {"success":true,"message":"ok"}.
        return new MockResponse().setBody("{\"success\":" + success + ",\"message\":\"" + message + "\"}");
    }

    @Test
    public void reportSendsTheEncryptedValueToTheGateway() throws Exception {
        server.enqueue(answer(true, "ok"));
        EventReporter.report(context, "login", "uid", "42");
        RecordedRequest request = server.takeRequest();
        assertEquals("/report", request.getPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("login", body.getString("bizType"));

        // The sent value is Base64 of a 16-byte IV followed by ciphertext, so the test splits the
        // two and decrypts with Encryptor's current key.
        byte[] sent = Base64.decode(body.getJSONObject("bizData").getString("uid"), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Encryptor.getKey().getBytes("UTF-8"), "AES"),
                new IvParameterSpec(Arrays.copyOf(sent, 16)));
        assertEquals("42", new String(cipher.doFinal(sent, 16, sent.length - 16), "UTF-8"));
    }

    @Test
    public void reportWithoutKeyOrContextSendsNothing() {
        // An empty event key, a null parameter name and a null context each stop the report before
        // any request.
        EventReporter.report(context, "", "uid", "42");
        EventReporter.report(context, "login", null, "42");
        EventReporter.report(null, "login", "uid", "42");
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void trackingApiMapsTheGatewayAnswer() throws Exception {
        // Without a context, neither factory method builds a client.
        assertNull(TrackerFactory.getTracker(null, "app"));
        assertNull(TrackerFactory.getTrackingApi(null, "app"));
        TrackingApi api = TrackerFactory.getTrackingApi(context, "app");
        TrackRequest request = new TrackRequest();
        request.eventKey = "pay";
        request.params = Collections.singletonMap("amount", "1");

        server.enqueue(answer(true, "ok"));
        TrackResponse response = api.send(request);
        assertTrue(response.success);
        assertEquals("ok", response.message);

        server.enqueue(answer(false, "denied"));
        response = api.send(request);
        assertFalse(response.success);
        assertEquals("denied", response.message);

        // Once the server is shut down the call cannot connect, and send reports failure instead
        // of throwing.
        server.shutdown();
        assertFalse(api.send(request).success);
    }

    @Test
    public void logCollectTellsWhetherTheGatewayAccepted() throws Exception {
        TrackingApi api = TrackerFactory.getTrackingApi(context, "app");
        // A bare MockResponse answers with status 200, so the post counts as accepted.
        server.enqueue(new MockResponse());
        assertTrue(api.logCollect("{\"level\":\"info\"}"));
        assertEquals("info", new JSONObject(server.takeRequest().getBody().readUtf8()).getString("level"));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertFalse(api.logCollect("{\"level\":\"info\"}"));
        try {
            // Non-JSON input must throw JSONException before anything is posted.
            api.logCollect("not json");
            throw new AssertionError("bad JSON was accepted");
        } catch (JSONException expected) {
        }
    }
}
