// Stand-in for the pjsua2 engine's Media.
package org.pjsip.pjsua2;

public class Media {
}
