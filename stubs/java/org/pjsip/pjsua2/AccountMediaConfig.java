// Stand-in for the pjsua2 engine's AccountMediaConfig.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    int m_ipv6Use, m_srtpUse;

    public void setIpv6Use(int use) {
        m_ipv6Use = use;
    }

    public void setSrtpUse(int use) {
        m_srtpUse = use;
    }
}
