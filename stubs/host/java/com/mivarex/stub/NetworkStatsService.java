// Stand-in for the system's network statistics service ("netstats", INetworkStatsService), which
// Robolectric does not publish: NetworkStatsManager.querySummary reaches it for per-uid traffic.
// It keeps traffic records (network, uid, time, received and sent bytes) that the start and the
// tests add, and answers a usage session's summary of all uids for a network and time window.
// Only the members NetworkStatsManager calls for a summary are answered.
package com.mivarex.stub;

import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class NetworkStatsService {

    /** Networks of a record, as NetworkTemplate match rules. */
    public static final int WIFI = NetworkTemplate.MATCH_WIFI;
    public static final int MOBILE = NetworkTemplate.MATCH_MOBILE;

    /** {network, uid, time, rxBytes, txBytes} */
    private final List<long[]> mRecords = new ArrayList<>();

    /** Publishes a new, empty service under Context.NETWORK_STATS_SERVICE. */
    public static NetworkStatsService register() {
        final NetworkStatsService service = new NetworkStatsService();
        final INetworkStatsSession session = proxy(INetworkStatsSession.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getSummaryForAllUid":
                        return service.summary((NetworkTemplate) args[0], (Long) args[1], (Long) args[2]);
                    case "close":
                        return null;
                    default:
                        // Other session calls throw here; the system service answers them.
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
        INetworkStatsService binder = proxy(INetworkStatsService.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "openSession":
                    case "openSessionForUsageStats":
                        return session;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, binder);
        return service;
    }

    public synchronized void addTraffic(int network, int uid, long time, long rxBytes, long txBytes) {
        mRecords.add(new long[]{network, uid, time, rxBytes, txBytes});
    }

    /** One entry per uid: the bytes of its records on the template's network within [start, end]. */
    private synchronized NetworkStats summary(NetworkTemplate template, long start, long end) {
        NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), mRecords.size());
        for (long[] record : mRecords) {
            if (record[0] == template.getMatchRule() && record[2] >= start && record[2] <= end) {
                // Each record counts as one packet each way and no operations, whatever its bytes;
                // the system service reports the packets it counted.
                stats.combineValues(null, (int) record[1], NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
                        record[3], 1, record[4], 1, 0);
            }
        }
        return stats;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
