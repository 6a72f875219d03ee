// Stand-in for the pjsua2 engine's AccountNatConfig.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    boolean m_turnEnabled, m_iceEnabled;
    int m_iceMaxHostCands = -1, m_turnConnType = pj_turn_tp_type.PJ_TURN_TP_UDP;
    String m_turnServer = "", m_turnUserName = "", m_turnPassword = "";

    public void setTurnEnabled(boolean enabled) {
        m_turnEnabled = enabled;
    }

    public void setIceEnabled(boolean enabled) {
        m_iceEnabled = enabled;
    }

    public void setIceMaxHostCands(int count) {
        m_iceMaxHostCands = count;
    }

    public void setTurnUserName(String userName) {
        m_turnUserName = userName;
    }

    public void setTurnPassword(String password) {
        m_turnPassword = password;
    }

    public void setTurnServer(String server) {
        m_turnServer = server;
    }

    public void setTurnConnType(int type) {
        m_turnConnType = type;
    }
}
