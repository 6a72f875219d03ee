// Stand-in for the pjsua2 engine's AudioMedia.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    private final String m_name;

    AudioMedia(String name) {
        m_name = name;
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        if (sink == null) {
            throw new Exception("startTransmit: no sink");
        }
        // Only logs here; pjsua2 connects both ports in its conference bridge.
        if (Endpoint.m_instance != null) {
            Endpoint.m_instance.log(5, "Conference: " + m_name + " transmits to " + sink.m_name);
        }
    }
}
