// Stand-in for the pjsua2 engine's AccountConfig.
package org.pjsip.pjsua2;

public class AccountConfig {
    String m_idUri = "";
    final AccountCallConfig m_callConfig = new AccountCallConfig();
    final AccountSipConfig m_sipConfig = new AccountSipConfig();
    final AccountNatConfig m_natConfig = new AccountNatConfig();
    final AccountMediaConfig m_mediaConfig = new AccountMediaConfig();

    public void setIdUri(String idUri) {
        m_idUri = idUri;
    }

    public AccountCallConfig getCallConfig() {
        return m_callConfig;
    }

    public AccountSipConfig getSipConfig() {
        return m_sipConfig;
    }

    public AccountNatConfig getNatConfig() {
        return m_natConfig;
    }

    public AccountMediaConfig getMediaConfig() {
        return m_mediaConfig;
    }

    /**
     * Empty here; in pjsua2, delete frees the native object behind this config.
     */
    public void delete() {
    }
}
