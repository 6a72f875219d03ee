// Stand-in for the pjsua2 engine's TlsConfig.
package org.pjsip.pjsua2;

public class TlsConfig {
    boolean m_verifyServer;
    String m_caListFile = "";

    public void setVerifyServer(boolean verifyServer) {
        m_verifyServer = verifyServer;
    }

    public void setCaListFile(String caListFile) {
        m_caListFile = caListFile;
    }

    /**
     * Does nothing in this stub; pjsua2's delete releases the native object it owns.
     */
    public void delete() {
    }
}
