// Stand-in for the pjsua2 engine's Endpoint: transports, codecs, log, tunnel ends, events.
package org.pjsip.pjsua2;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Endpoint {
    private static final String[] CODECS = {"speex/16000/1", "speex/8000/1", "speex/32000/1",
            "iLBC/8000/1", "GSM/8000/1", "PCMU/8000/1", "PCMA/8000/1", "G722/16000/1", "opus/48000/2"};
    /** Call events run on this thread, never on the thread that asked for them. */
    private static final ExecutorService m_worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "pjsua2-events");
        thread.setDaemon(true);
        return thread;
    });
    /** The endpoint that new accounts and calls use. */
    static volatile Endpoint m_instance;

    private volatile LogWriter m_writer;
    private final Map<String, Integer> m_priorities = new LinkedHashMap<>();
    private final Map<Integer, Closeable> m_transports = new ConcurrentHashMap<>();
    private int m_nextTransportId;
    private final StringVector m_stunServers = new StringVector();
    private final AudDevManager m_audDevManager = new AudDevManager();
    private ServerSocket m_sipTunnel, m_turnTunnel;
    volatile String m_sipTunnelConfig = "(none)", m_turnTunnelConfig = "(none)";

    public Endpoint() {
        for (String codec : CODECS) {
            m_priorities.put(codec, 128);
        }
        m_instance = this;
    }

    void log(int level, String msg) {
        LogWriter writer = m_writer;
        if (writer != null) {
            writer.write(new LogEntry(level, msg));
        }
    }

    static void post(Runnable task) {
        m_worker.execute(task);
    }

    public void libCreate() throws Exception {
        m_instance = this;
    }

    public void libInit(EpConfig cfg) throws Exception {
        // Only the log writer and user agent are taken from the config here; pjsua2 applies the
        // whole endpoint config.
        m_writer = cfg.getLogConfig().m_writer;
        log(4, "Library initialized, User-Agent: " + cfg.getUaConfig().m_userAgent);
    }

    public void libStart() throws Exception {
        if (m_sipTunnel == null) {
            m_sipTunnel = openTunnelEnd("SIP");
            m_turnTunnel = openTunnelEnd("TURN");
        }
        log(4, "Library started, tunnel near ends: SIP 127.0.0.1:" + m_sipTunnel.getLocalPort()
                + ", TURN 127.0.0.1:" + m_turnTunnel.getLocalPort());
    }

    public void libDestroy() throws Exception {
        for (Integer id : m_transports.keySet()) {
            transportClose(id);
        }
        for (ServerSocket tunnel : new ServerSocket[]{m_sipTunnel, m_turnTunnel}) {
            if (tunnel != null) {
                tunnel.close();
            }
        }
        m_sipTunnel = m_turnTunnel = null;
        log(4, "Library destroyed");
        if (m_instance == this) {
            m_instance = null;
        }
    }

    public void delete() {
    }

    /** Accepts each connection, logs where the tunnel takes it, and closes it. */
    private ServerSocket openTunnelEnd(final String name) throws IOException {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    log(4, name + " tunnel: " + socket.getRemoteSocketAddress() + " to "
                            + (name.equals("SIP") ? m_sipTunnelConfig : m_turnTunnelConfig));
                } catch (IOException e) {
                    // closed by libDestroy
                }
            }
        }, "pjsua2-tunnel-" + name);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** UDP binds a datagram socket, TCP and TLS a listening one, on loopback (IPv6 for *6 types). */
    public synchronized int transportCreate(int type, TransportConfig cfg) throws Exception {
        int kind = type & 0x7f;
        if (kind < pjsip_transport_type_e.PJSIP_TRANSPORT_UDP || kind > pjsip_transport_type_e.PJSIP_TRANSPORT_TLS) {
            throw new Exception("Unknown transport type " + type);
        }
        InetAddress address = InetAddress.getByName(type != kind ? "::1" : "127.0.0.1");
        // The sockets are bound but never read, and the TLS one is a plain listener with no
        // handshake; pjsua2 serves SIP on its transports.
        m_transports.put(m_nextTransportId, kind == pjsip_transport_type_e.PJSIP_TRANSPORT_UDP
                ? new DatagramSocket(new InetSocketAddress(address, cfg.m_port))
                : new ServerSocket(cfg.m_port, 50, address));
        log(4, "SIP " + new String[]{"UDP", "TCP", "TLS"}[kind - 1] + " transport " + m_nextTransportId
                + " on " + address.getHostAddress() + " port " + cfg.m_port
                + (kind == pjsip_transport_type_e.PJSIP_TRANSPORT_TLS ? ", verify server "
                + cfg.m_tlsConfig.m_verifyServer + " " + cfg.m_tlsConfig.m_caListFile : ""));
        return m_nextTransportId++;
    }

    public void transportClose(int id) throws Exception {
        Closeable socket = m_transports.remove(id);
        if (socket == null) {
            throw new Exception("No transport " + id);
        }
        socket.close();
        log(4, "SIP transport " + id + " closed");
    }

    public CodecInfoVector codecEnum() throws Exception {
        // A fixed list of nine ids with no priority or description, both of which pjsua2's
        // CodecInfo carries.
        CodecInfoVector codecs = new CodecInfoVector();
        for (String codec : CODECS) {
            codecs.add(new CodecInfo(codec));
        }
        return codecs;
    }

    public synchronized void codecSetPriority(String codecId, short priority) throws Exception {
        if (!m_priorities.containsKey(codecId) || priority < 0 || priority > 255) {
            throw new Exception("Cannot set priority " + priority + " for codec " + codecId);
        }
        m_priorities.put(codecId, (int) priority);
    }

    /** The name of the enabled codec with the highest priority (the first on a tie), or null. */
    synchronized String topCodec() {
        String best = null;
        int bestPriority = 0;
        for (Map.Entry<String, Integer> codec : m_priorities.entrySet()) {
            if (codec.getValue() > bestPriority) {
                best = codec.getKey().split("/")[0];
                bestPriority = codec.getValue();
            }
        }
        return best;
    }

    public synchronized void natUpdateStunServers(StringVector servers, boolean wait) throws Exception {
        // Only stored and logged here, and wait is ignored; pjsua2 resolves the servers.
        m_stunServers.clear();
        m_stunServers.addAll(servers);
        log(4, "STUN servers: " + m_stunServers);
    }

    public AudDevManager audDevManager() {
        return m_audDevManager;
    }

    public int getSIPTunnelForwardPort() {
        return m_sipTunnel == null ? 0 : m_sipTunnel.getLocalPort();
    }

    public int getTURNTunnelForwardPort() {
        return m_turnTunnel == null ? 0 : m_turnTunnel.getLocalPort();
    }

    public void setTunnelConfig(TunnelConfig sip, TunnelConfig turn) {
        m_sipTunnelConfig = describe(sip);
        m_turnTunnelConfig = describe(turn);
        log(4, "SIP tunnel: " + m_sipTunnelConfig + "; TURN tunnel: " + m_turnTunnelConfig);
    }

    private static String describe(TunnelConfig cfg) {
        return cfg.getDestHost() + ":" + cfg.getDestPort() + " through " + cfg.getServerURL()
                + (cfg.getProxyAddress().isEmpty() ? "" : " via " + cfg.getProxyAddress() + ":" + cfg.getProxyPort());
    }
}
