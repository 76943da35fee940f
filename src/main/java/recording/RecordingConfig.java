package recording;

import java.util.Map;

/**
 * The recording settings from the app's config map. Numbers may arrive as Integer or Double. A null
 * map or a missing key leaves recording disabled, no quality or capture mode, no capture limit and
 * no duration bounds.
 */
public final class RecordingConfig {
    public boolean enabled;
    public String quality;
    public String captureMode;
    public int captureLimit;
    public Double maxDuration;
    public Double minDuration;

    public RecordingConfig(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        enabled = Boolean.TRUE.equals(map.get("enabled"));
        quality = (String) map.get("quality");
        captureMode = (String) map.get("captureMode");
        if (map.get("captureLimit") instanceof Number) {
            captureLimit = ((Number) map.get("captureLimit")).intValue();
        }
        if (map.get("maxDuration") instanceof Number) {
            maxDuration = ((Number) map.get("maxDuration")).doubleValue();
        }
        if (map.get("minDuration") instanceof Number) {
            minDuration = ((Number) map.get("minDuration")).doubleValue();
        }
    }
}
