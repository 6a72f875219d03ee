// Stand-in for the pjsua2 engine's UaConfig.
package org.pjsip.pjsua2;

public class UaConfig {
    String m_userAgent = "";

    public void setUserAgent(String userAgent) {
        m_userAgent = userAgent;
    }
}
