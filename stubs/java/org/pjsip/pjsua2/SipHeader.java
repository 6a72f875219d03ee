// Stand-in for the pjsua2 engine's SipHeader.
package org.pjsip.pjsua2;

public class SipHeader {
    private String m_hName = "", m_hValue = "";

    public void setHName(String name) {
        m_hName = name;
    }

    public String getHName() {
        return m_hName;
    }

    public void setHValue(String value) {
        m_hValue = value;
    }

    public String getHValue() {
        return m_hValue;
    }

    /**
     * Empty in this stub, unlike pjsua2, whose delete frees the native object it owns.
     */
    public void delete() {
    }
}
