// Stand-in for the pjsua2 engine's pjsip_transport_type_e constants.
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e {
    // Each IPv6 type is its IPv4 type plus 128.
    public static final int PJSIP_TRANSPORT_UDP = 1;
    public static final int PJSIP_TRANSPORT_TCP = 2;
    public static final int PJSIP_TRANSPORT_TLS = 3;
    public static final int PJSIP_TRANSPORT_UDP6 = 129;
    public static final int PJSIP_TRANSPORT_TCP6 = 130;
    public static final int PJSIP_TRANSPORT_TLS6 = 131;
}
