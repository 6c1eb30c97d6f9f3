/*
 * Holds one event to report: its key and its string parameters.
 */
package app.tracking.model;

import java.util.Map;

public class TrackRequest {
    public String eventKey;
    public Map<String, String> params;
}
