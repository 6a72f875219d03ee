// Stand-in for the pjsua2 engine's pj_turn_tp_type constants.
package org.pjsip.pjsua2;

public final class pj_turn_tp_type {
    public static final int PJ_TURN_TP_UDP = 17;
    public static final int PJ_TURN_TP_TCP = 6;
}
