package shark.sdk.event;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

/**
 * Creates event builders whose reporter writes each event to the log under the tag SharkEvent.
 */
public final class EventLogFactory {

    public static final String TAG = "SharkEvent";

    private static final EventBuilder.Reporter LOG_REPORTER = new EventBuilder.Reporter() {
        @Override
        public void report(Map<String, Object> params) {
            // Every event is logged regardless of the debug flag, as one JSON line, e.g.
            // {"field1":"x"}.
            Log.i(TAG, new JSONObject(params).toString());
        }
    };

    private EventLogFactory() {
    }

    public static EventBuilder create(Context context) {
        // All builders share the one reporter, which keeps no state.
        return new EventBuilder(LOG_REPORTER);
    }
}
