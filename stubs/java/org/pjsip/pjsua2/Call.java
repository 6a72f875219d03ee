// Stand-in for the pjsua2 engine's Call: one outgoing call, events on the engine's thread.
package org.pjsip.pjsua2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Call {
    private static final Pattern SIP_URI = Pattern.compile(
            "sip:(?:[^@;\\s]+@)?([A-Za-z0-9.-]+|\\[[0-9A-Fa-f:.]+\\])(?::(\\d{1,5}))?((?:;[^;\\s]+)*)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern STREAM = Pattern.compile(";transport=(tcp|tls)(;|$)", Pattern.CASE_INSENSITIVE);
    private static final int NULL = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private static final int CONFIRMED = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    private static final int DISCONNECTED = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;

    private final Account m_account;
    private final Endpoint m_endpoint;
    private final AudioMedia m_media = new AudioMedia("call audio");
    private String m_uri;
    private volatile int m_state = NULL;
    private volatile boolean m_mediaActive, m_hold, m_ending, m_deleted;

    public Call(Account account) {
        m_account = account;
        m_endpoint = Endpoint.m_instance;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private static Matcher parse(String uri) {
        Matcher matcher = SIP_URI.matcher(uri);
        return matcher.matches() && port(matcher) > 0 && port(matcher) < 65536 ? matcher : null;
    }

    private static int port(Matcher uri) {
        return uri.group(2) == null ? 5060 : Integer.parseInt(uri.group(2));
    }

    /** The INVITE goes to the account's first proxy when it has one, else to the URI's host. */
    public void makeCall(String dstUri, CallOpParam prm, boolean forwarded) throws Exception {
        if (m_endpoint == null || m_state != NULL) {
            throw new Exception("makeCall: no endpoint, or the call was already made");
        }
        Matcher route = parse(String.valueOf(dstUri));
        if (route == null) {
            throw new Exception("makeCall: invalid SIP URI " + dstUri);
        }
        // No SIP message is sent in this stub: the INVITE is only built and logged, where pjsua2
        // sends it to the peer.
        StringBuilder invite = new StringBuilder("INVITE " + dstUri + " SIP/2.0\r\n");
        for (String proxy : m_account.m_proxies) {
            invite.append("Route: <").append(proxy).append(">\r\n");
        }
        if (!m_account.m_proxies.isEmpty()) {
            String proxy = m_account.m_proxies.get(0);
            route = parse(proxy.regionMatches(true, 0, "sip:", 0, 4) ? proxy : "sip:" + proxy);
            if (route == null) {
                throw new Exception("makeCall: invalid proxy " + proxy);
            }
        }
        final String host = route.group(1);
        final int port = port(route);
        Matcher transport = STREAM.matcher(route.group(3));
        final boolean stream = transport.find();
        invite.append("From: ").append(m_account.m_idUri.trim()).append("\r\nTo: <").append(dstUri).append(">\r\n");
        for (String header : prm.getTxOption().m_headers) {
            invite.append(header).append("\r\n");
        }
        m_endpoint.log(4, "Making call to " + dstUri + " via " + host + ":" + port + " over "
                + (stream ? transport.group(1).toUpperCase() : "UDP")
                + (forwarded ? ", through the SIP tunnel to " + m_endpoint.m_sipTunnelConfig : "")
                + (m_account.m_turn == null ? "" : ", TURN server " + m_account.m_turn));
        m_endpoint.log(5, invite.toString());
        m_uri = dstUri;
        m_state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
        Endpoint.post(() -> connect(host, port, stream));
    }

    /** On the engine's thread: a TCP or TLS peer must accept a connection, any other host resolve. */
    private void connect(String host, int port, boolean stream) {
        String failure = null;
        try {
            if (stream) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), 2000);
                }
            } else {
                InetAddress.getByName(host);
            }
        } catch (IOException e) {
            failure = e.toString();
        }
        synchronized (this) {
            if (m_ending) {
                return;
            }
            // Success here only means a TCP connect or a name lookup worked; pjsua2 confirms a
            // call on the callee's answer and reports ringing states first.
            m_state = failure == null ? CONFIRMED : DISCONNECTED;
            m_mediaActive = failure == null;
        }
        m_endpoint.log(failure == null ? 4 : 2, "Call to " + m_uri + (failure == null ? " confirmed by "
                : " failed, ") + host + ":" + port + (failure == null ? "" : ": " + failure));
        deliver(false);
        if (failure == null) {
            deliver(true);
        }
    }

    private void deliver(boolean media) {
        if (m_deleted) {
            return;
        } else if (media) {
            onCallMediaState(new OnCallMediaStateParam());
        } else {
            onCallState(new OnCallStateParam());
        }
    }

    private void requireConfirmed(String operation) throws Exception {
        if (m_state != CONFIRMED || m_ending) {
            throw new Exception(operation + ": the call is not confirmed");
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        synchronized (this) {
            if (m_state == NULL) {
                throw new Exception("hangup: no call was made");
            }
            if (m_ending || m_state == DISCONNECTED) {
                m_endpoint.log(4, "Hangup: the call to " + m_uri + " has already ended");
                return;
            }
            m_ending = true;
        }
        // Only logged in this stub; pjsua2 sends the BYE or CANCEL.
        m_endpoint.log(4, "Hangup: " + (m_state == CONFIRMED ? "BYE " : "CANCEL ") + m_uri);
        Endpoint.post(() -> {
            m_state = DISCONNECTED;
            m_mediaActive = false;
            deliver(false);
        });
    }

    public void setHold(CallOpParam prm) throws Exception {
        requireConfirmed("setHold");
        m_hold = true;
        // No re-INVITE is sent here; pjsua2 sends it to the peer.
        m_endpoint.log(4, "Hold: re-INVITE " + m_uri + " with a=sendonly");
        Endpoint.post(() -> deliver(true));
    }

    /** Flag 1 (unhold) in the call setting ends a hold; otherwise the hold state stays. */
    public void reinvite(CallOpParam prm) throws Exception {
        requireConfirmed("reinvite");
        m_hold &= (prm.getOpt().getFlag() & 1) == 0;
        m_endpoint.log(4, (m_hold ? "Re-INVITE, still on hold, " : "Unhold: re-INVITE ") + m_uri);
        Endpoint.post(() -> deliver(true));
    }

    public void dialDtmf(String digits) throws Exception {
        requireConfirmed("dialDtmf");
        if (digits == null || !digits.matches("[0-9A-Da-d*#]+")) {
            throw new Exception("dialDtmf: invalid digits " + digits);
        }
        // The digits are only logged here; pjsua2 sends them in the call's media.
        m_endpoint.log(4, "DTMF digits " + digits + " sent to " + m_uri);
    }

    public StreamInfo getStreamInfo(int mediaIndex) throws Exception {
        requireConfirmed("getStreamInfo");
        // The codec is the one with the highest local priority, not one negotiated with the peer
        // as in pjsua2.
        String codec = m_endpoint.topCodec();
        if (mediaIndex != 0 || codec == null) {
            throw new Exception("getStreamInfo: no audio stream " + mediaIndex);
        }
        return new StreamInfo(codec);
    }

    public CallInfo getInfo() throws Exception {
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (m_mediaActive) {
            media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, m_hold
                    ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
                    : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        }
        return new CallInfo(m_state, media);
    }

    public Media getMedia(int mediaIndex) {
        return mediaIndex == 0 && m_mediaActive ? m_media : null;
    }

    /** A deleted call reports no more events. */
    public void delete() {
        // Only stops events in this stub; pjsua2's delete also frees the native call object.
        m_deleted = true;
    }
}
