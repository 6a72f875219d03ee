// Stand-in for the pjsua2 engine's SipTxOption.
package org.pjsip.pjsua2;

public class SipTxOption {
    /** Copies of the headers as "Name: value" lines, kept after the caller deletes its own. */
    final java.util.List<String> m_headers = new java.util.ArrayList<>();

    public void setHeaders(SipHeaderVector headers) {
        m_headers.clear();
        for (SipHeader header : headers) {
            m_headers.add(header.getHName() + ": " + header.getHValue());
        }
    }
}
