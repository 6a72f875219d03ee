// Stand-in for the pjsua2 engine's OnCallStateParam.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
