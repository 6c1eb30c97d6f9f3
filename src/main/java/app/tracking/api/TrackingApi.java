/*
 * Contract for sending mapped tracking requests and for submitting raw JSON log data; send may
 * block and can be interrupted.
 */
package app.tracking.api;

import app.tracking.model.TrackRequest;
import app.tracking.model.TrackResponse;

import org.json.JSONException;

/**
 * @description:
 */
public interface TrackingApi {

    TrackResponse send(TrackRequest request) throws InterruptedException;

    boolean logCollect(String json) throws JSONException;

}
