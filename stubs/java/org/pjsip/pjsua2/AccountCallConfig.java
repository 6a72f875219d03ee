// Stand-in for the pjsua2 engine's AccountCallConfig.
package org.pjsip.pjsua2;

public class AccountCallConfig {
    int m_timerSessExpiresSec = 1800;

    public void setTimerSessExpiresSec(int seconds) {
        m_timerSessExpiresSec = seconds;
    }
}
