// Stand-in for the pjsua2 engine's CallSetting.
package org.pjsip.pjsua2;

public class CallSetting {
    private long m_flag;

    public void setFlag(long flag) {
        m_flag = flag;
    }

    public long getFlag() {
        return m_flag;
    }
}
