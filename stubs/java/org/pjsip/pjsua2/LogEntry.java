// Stand-in for the pjsua2 engine's LogEntry.
package org.pjsip.pjsua2;

public class LogEntry {
    private final int m_level;
    private final String m_msg;

    LogEntry(int level, String msg) {
        m_level = level;
        m_msg = msg;
    }

    public int getLevel() {
        return m_level;
    }

    public String getMsg() {
        return m_msg;
    }
}
