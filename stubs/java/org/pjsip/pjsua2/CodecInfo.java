// Stand-in for the pjsua2 engine's CodecInfo.
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String m_codecId;

    CodecInfo(String codecId) {
        m_codecId = codecId;
    }

    public String getCodecId() {
        return m_codecId;
    }
}
