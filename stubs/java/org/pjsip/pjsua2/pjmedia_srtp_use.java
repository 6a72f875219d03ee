// Stand-in for the pjsua2 engine's pjmedia_srtp_use constants.
package org.pjsip.pjsua2;

public final class pjmedia_srtp_use {
    public static final int PJMEDIA_SRTP_MANDATORY = 2;
}
