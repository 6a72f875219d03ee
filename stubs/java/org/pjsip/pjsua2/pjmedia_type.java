// Stand-in for the pjsua2 engine's pjmedia_type constants.
package org.pjsip.pjsua2;

public final class pjmedia_type {
    public static final int PJMEDIA_TYPE_AUDIO = 1;
}
