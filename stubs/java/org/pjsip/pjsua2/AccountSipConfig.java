// Stand-in for the pjsua2 engine's AccountSipConfig.
package org.pjsip.pjsua2;

public class AccountSipConfig {
    final StringVector m_proxies = new StringVector();

    public void setProxies(StringVector proxies) {
        m_proxies.clear();
        m_proxies.addAll(proxies);
    }
}
