// Stand-in for the pjsua2 engine's OnCallMediaStateParam.
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
