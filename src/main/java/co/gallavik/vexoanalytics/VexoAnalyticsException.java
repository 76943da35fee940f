package co.gallavik.vexoanalytics;

/**
 * Thrown by VexoAnalytics when it is used before it is configured, or given input it cannot use.
 */
public class VexoAnalyticsException extends Exception {
    public VexoAnalyticsException(String message) {
        super(message);
    }
}
