// Stand-in for the pjsua2 engine's native bridge, pjsua2JNI: TunnelConfig handles and fields.
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class pjsua2JNI {
    private static final AtomicLong m_nextHandle = new AtomicLong(1);
    /**
     * Tunnel config fields live in this Java map keyed by counter handles, whereas the generated
     * bridge keeps native objects whose addresses are the handles.
     */
    private static final Map<Long, Fields> m_tunnelConfigs = new ConcurrentHashMap<>();

    private static class Fields {
        volatile String m_serverURL = "", m_destHost = "", m_proxyAddress = "";
        volatile int m_destPort, m_proxyPort;
    }

    private static Fields get(long handle) {
        Fields fields = m_tunnelConfigs.get(handle);
        if (fields == null) {
            throw new IllegalStateException("No TunnelConfig " + handle);
        }
        return fields;
    }

    public static long new_TunnelConfig() {
        long handle = m_nextHandle.getAndIncrement();
        m_tunnelConfigs.put(handle, new Fields());
        return handle;
    }

    public static void delete_TunnelConfig(long handle) {
        m_tunnelConfigs.remove(handle);
    }

    public static void TunnelConfig_serverURL_set(long handle, TunnelConfig self, String value) {
        get(handle).m_serverURL = value;
    }

    public static String TunnelConfig_serverURL_get(long handle, TunnelConfig self) {
        return get(handle).m_serverURL;
    }

    public static void TunnelConfig_destHost_set(long handle, TunnelConfig self, String value) {
        get(handle).m_destHost = value;
    }

    public static String TunnelConfig_destHost_get(long handle, TunnelConfig self) {
        return get(handle).m_destHost;
    }

    public static void TunnelConfig_destPort_set(long handle, TunnelConfig self, int value) {
        get(handle).m_destPort = value;
    }

    public static int TunnelConfig_destPort_get(long handle, TunnelConfig self) {
        return get(handle).m_destPort;
    }

    public static void TunnelConfig_proxyAddress_set(long handle, TunnelConfig self, String value) {
        get(handle).m_proxyAddress = value;
    }

    public static String TunnelConfig_proxyAddress_get(long handle, TunnelConfig self) {
        return get(handle).m_proxyAddress;
    }

    public static void TunnelConfig_proxyPort_set(long handle, TunnelConfig self, int value) {
        get(handle).m_proxyPort = value;
    }

    public static int TunnelConfig_proxyPort_get(long handle, TunnelConfig self) {
        return get(handle).m_proxyPort;
    }
}
