// Stand-in for the pjsua2 engine's CallOpParam.
package org.pjsip.pjsua2;

public class CallOpParam {
    private final SipTxOption m_txOption = new SipTxOption();
    private final CallSetting m_opt = new CallSetting();

    public CallOpParam() {
    }

    /**
     * Ignores the flag; pjsua2 loads default call settings when true.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public SipTxOption getTxOption() {
        return m_txOption;
    }

    public CallSetting getOpt() {
        return m_opt;
    }

    public void delete() {
    }
}
