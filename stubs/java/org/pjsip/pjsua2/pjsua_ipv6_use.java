// Stand-in for the pjsua2 engine's pjsua_ipv6_use constants.
package org.pjsip.pjsua2;

public final class pjsua_ipv6_use {
    public static final int PJSUA_IPV6_ENABLED = 1;
}
