// Stand-in for the pjsua2 engine's LogConfig.
package org.pjsip.pjsua2;

public class LogConfig {
    LogWriter m_writer;

    public void setWriter(LogWriter writer) {
        m_writer = writer;
    }
}
