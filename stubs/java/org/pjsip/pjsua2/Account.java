// Stand-in for the pjsua2 engine's Account.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class Account {
    String m_idUri = "";
    List<String> m_proxies = new ArrayList<>();
    /** "server over UDP|TCP, user name" while TURN is enabled, else null. */
    String m_turn;

    /** Copies what its calls need, so the caller may delete cfg. */
    public void create(AccountConfig cfg) throws Exception {
        AccountNatConfig nat = cfg.m_natConfig;
        m_idUri = cfg.m_idUri;
        m_proxies = new ArrayList<>(cfg.m_sipConfig.m_proxies);
        m_turn = !nat.m_turnEnabled ? null : nat.m_turnServer + " over "
                + (nat.m_turnConnType == pj_turn_tp_type.PJ_TURN_TP_TCP ? "TCP" : "UDP") + ", user " + nat.m_turnUserName;
        if (Endpoint.m_instance != null) {
            Endpoint.m_instance.log(4, "Account " + m_idUri.trim() + ", proxies " + m_proxies);
        }
    }

    public void delete() {
    }
}
