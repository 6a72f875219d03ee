// Stand-in for the pjsua2 engine's CodecInfoVector.
package org.pjsip.pjsua2;

public class CodecInfoVector extends java.util.ArrayList<CodecInfo> {
    public void delete() {
    }
}
