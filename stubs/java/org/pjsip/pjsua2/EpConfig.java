// Stand-in for the pjsua2 engine's EpConfig.
package org.pjsip.pjsua2;

public class EpConfig {
    private final UaConfig m_uaConfig = new UaConfig();
    private final LogConfig m_logConfig = new LogConfig();

    public UaConfig getUaConfig() {
        return m_uaConfig;
    }

    public LogConfig getLogConfig() {
        return m_logConfig;
    }
}
