package shark.sdk.event;

import java.util.HashMap;
import java.util.Map;

/**
 * One event: its fields are gathered in params and handed to the reporter.
 */
public class EventBuilder {

    public interface Reporter {
        void report(Map<String, Object> params);
    }

    /**
     * A later put with the same key replaces the earlier value. The map is the one the reporter
     * receives.
     */
    public final Map<String, Object> params = new HashMap<>();

    public final Reporter reporter;

    public EventBuilder(Reporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Puts a numbered field, e.g. addField(1, id) sets "field1".
     */
    public EventBuilder addField(int index, String value) {
        // Setting the same index twice keeps only the last value.
        params.put("field" + index, value);
        return this;
    }
}
