// Stand-in for the pjsua2 engine's AudDevManager.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia m_capture = new AudioMedia("capture device");
    private final AudioMedia m_playback = new AudioMedia("playback device");

    /**
     * A fixed object with no sound device behind it here.
     */
    public AudioMedia getCaptureDevMedia() throws Exception {
        return m_capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return m_playback;
    }
}
