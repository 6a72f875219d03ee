// Stand-in for the pjsua2 engine's CallMediaInfo.
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final int m_type, m_status;

    CallMediaInfo(int type, int status) {
        m_type = type;
        m_status = status;
    }

    public int getType() {
        return m_type;
    }

    public int getStatus() {
        return m_status;
    }
}
