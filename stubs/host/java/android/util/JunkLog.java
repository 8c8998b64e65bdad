// Stand-in for the ROM's event log (android.util.JunkLog), which JunkLogUtil reaches by
// reflection: ux writes the event to the log and keeps it for the tries and tests to read.
package android.util;

import java.util.ArrayList;
import java.util.List;

public class JunkLog {

    public static final List<String[]> EVENTS = new ArrayList<>();

    public static void ux(String pkg, String eventId, String json, boolean realtime) {
        Log.i("JunkLog", pkg + " " + eventId + " " + json + " realtime=" + realtime);
        synchronized (EVENTS) {
            EVENTS.add(new String[]{pkg, eventId, json, String.valueOf(realtime)});
        }
    }
}
