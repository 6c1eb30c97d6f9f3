/*
 * Outcome of one report: whether the gateway accepted it, and its message.
 */
package app.tracking.model;

public class TrackResponse {
    public boolean success;
    public String message;
}
