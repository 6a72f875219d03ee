// Stand-in for the pjsua2 engine's SipHeaderVector.
package org.pjsip.pjsua2;

public class SipHeaderVector extends java.util.ArrayList<SipHeader> {
    public void delete() {
    }
}
