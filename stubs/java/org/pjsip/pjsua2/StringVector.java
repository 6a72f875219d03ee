// Stand-in for the pjsua2 engine's StringVector.
package org.pjsip.pjsua2;

public class StringVector extends java.util.ArrayList<String> {
    public void delete() {
    }
}
