// Stand-in for the pjsua2 engine's CallInfo.
package org.pjsip.pjsua2;

/**
 * Keeps only state and media, unlike pjsua2's fuller CallInfo.
 */
public class CallInfo {
    private final int m_state;
    private final CallMediaInfoVector m_media;

    CallInfo(int state, CallMediaInfoVector media) {
        m_state = state;
        m_media = media;
    }

    public int getState() {
        return m_state;
    }

    public CallMediaInfoVector getMedia() {
        return m_media;
    }
}
