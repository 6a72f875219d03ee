// Stand-in for the pjsua2 engine's CallMediaInfoVector.
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {
    public void delete() {
    }
}
