// Stand-in for the pjsua2 engine's StreamInfo.
package org.pjsip.pjsua2;

public class StreamInfo {
    private final String m_codecName;

    StreamInfo(String codecName) {
        m_codecName = codecName;
    }

    public String getCodecName() {
        return m_codecName;
    }
}
