// Stand-in for the pjsua2 engine's TransportConfig.
package org.pjsip.pjsua2;

public class TransportConfig {
    int m_port;
    TlsConfig m_tlsConfig = new TlsConfig();

    public void setPort(int port) {
        m_port = port;
    }

    public void setTlsConfig(TlsConfig tlsConfig) {
        m_tlsConfig = tlsConfig;
    }

    /**
     * An empty body here, whereas pjsua2's delete frees the owned native object.
     */
    public void delete() {
    }
}
