/*
 * Checks ConnectData on its own, with no service or engine. The tests cover how addresses split
 * into host and port with default ports, how the transport is read from the end of the proxy or
 * destination address, which conditions turn tunnelling on, how JSON fills the fields and what
 * toString hides. Each test builds its own ConnectData, so no state is shared between tests.
 */
package com.galvalor.android.ohdlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvalor.android.ohdlibrary.Exceptions.BadInputException;

import org.junit.Test;

public class ConnectDataTest {

    /**
     * A TCP destination with TURN and tunnel addresses; each tunnelling check removes one of these
     * to see tunnelling turn off.
     */
    private static ConnectData tunnelable() {
        ConnectData data = new ConnectData();
        data.setDestinationAddress("sip:conf@localhost:5070;transport=tcp");
        data.setTURNAddress("localhost:3478");
        data.setTunnelServerAddress("https://tunnel.example:8443/path");
        return data;
    }

    @Test
    public void addressesAndPortsTakeTheirDefaults() {
        ConnectData data = new ConnectData();
        data.setDestinationAddress("sip:conf@localhost:5070;transport=tcp");
        assertEquals("localhost", data.getDestinationIPAddress());
        assertEquals(5070, data.getDestinationPort());
        data.setDestinationAddress("sip:conf@localhost;transport=udp");
        // A destination with no port gets 5060, and so does one whose port is not a number, such
        // as abc.
        assertEquals(5060, data.getDestinationPort());
        data.setDestinationAddress("sip:conf@localhost:abc;transport=udp");
        assertEquals(5060, data.getDestinationPort());
        // The proxy's host stops before ;lr, and its port also defaults to 5060.
        data.setOutboundProxyAddress("sip:proxy.example;lr");
        assertEquals("proxy.example", data.getOutboundProxyIPAddress());
        assertEquals(5060, data.getOutboundProxyPort());
        data.setTURNAddress("turn.example:3480");
        assertEquals("turn.example", data.getTURNIPAddress());
        assertEquals(3480, data.getTURNPort());
        data.setTURNAddress("turn.example");
        // A TURN address with no port gets 3479, not the SIP default.
        assertEquals(3479, data.getTURNPort());
        data.setSTUNAddress(null);
        // A null STUN address reads back as an empty string.
        assertEquals("", data.getSTUNAddress());
    }

    @Test
    public void transportComesFromTheSuffixOfTheProxyOrTheDestination() {
        ConnectData data = new ConnectData();
        data.setDestinationAddress("sip:conf@localhost;transport=TCP");
        // Transport matching ignores case, so TCP counts as tcp.
        assertTrue(data.isTCPEnabled());
        assertFalse(data.isTLSEnabled());
        data.setDestinationAddress("sip:conf@localhost;transport=tcp;lr");
        // The transport must be the last parameter: with ;lr after it, tcp is no longer seen.
        assertFalse(data.isTCPEnabled());
        // Once a proxy is set, its tls suffix turns TLS on.
        data.setOutboundProxyAddress("sip:proxy.example;transport=tls");
        assertTrue(data.isTLSEnabled());
    }

    @Test
    public void verifyServerCountsOnlyWithTLS() {
        ConnectData data = new ConnectData();
        data.setVerifyServer(true);
        data.setDestinationAddress("sip:conf@localhost;transport=tcp");
        // verifyServer set to true still reads false while the transport is TCP.
        assertFalse(data.getVerifyServer());
        data.setDestinationAddress("sip:conf@localhost;transport=tls");
        assertTrue(data.getVerifyServer());
    }

    @Test
    public void tunnellingNeedsEveryCondition() {
        ConnectData data = tunnelable();
        // Only the host of the tunnel server is kept; the scheme, port and path are dropped.
        assertEquals("tunnel.example", data.getTunnelServerAddress());
        assertTrue(data.isTunnelingEnabled());
        data.setTunnelServerAddress("");
        assertTrue("empty input leaves the address", data.isTunnelingEnabled());

        // Tunnelling needs a TCP destination, a TURN address and a tunnel server. A UDP
        // destination, a null TURN address or an empty ConnectData each turn it off.
        data = tunnelable();
        data.setDestinationAddress("sip:conf@localhost;transport=udp");
        assertFalse(data.isTunnelingEnabled());
        data = tunnelable();
        data.setTURNAddress(null);
        assertFalse(data.isTunnelingEnabled());
        assertFalse(new ConnectData().isTunnelingEnabled());
    }

    @Test
    public void onlySolutionsZeroAndOneAreKept() {
        ConnectData data = new ConnectData();
        data.setSolutionID(1);
        assertEquals(1, data.getSolutionID());
        data.setSolutionID(2);
        // Any solution other than 0 or 1, for example 2 or -1, is stored as 0.
        assertEquals(0, data.getSolutionID());
        data.setSolutionID(-1);
        assertEquals(0, data.getSolutionID());
    }

    @Test
    public void jsonFillsTheDataAndKeepsDefaults() throws Exception {
        // JSON fields set their values. A JSON null for turnRealm reads back as empty, and
        // connectMessage, absent here, keeps its default "1".
        ConnectData data = new ConnectData("{\"destinationAddress\":\"sip:c@localhost:5071;transport=tls\","
                + "\"role\":1,\"hostCode\":\"12\",\"solutionID\":1,\"sendDTMFPasscode\":true,\"turnRealm\":null}");
        assertEquals(5071, data.getDestinationPort());
        assertEquals(1, data.getRole());
        assertEquals("12", data.getHostCode());
        assertEquals(1, data.getSolutionID());
        assertTrue(data.getSendDTMFPasscode());
        assertEquals("1", data.getConnectMessage());
        assertEquals("", data.getTURNRealm());
    }

    @Test
    public void theLoggedTextHidesTheCodesAndTheTURNPassword() {
        ConnectData data = tunnelable();
        data.setHostCode("1234");
        data.setTURNPassword("s3cret");
        String text = data.toString();
        // The set host code shows as **** and the unset guest code as nothing, so the text tells
        // set from unset without showing any value.
        assertTrue(text, text.contains("Host Code: ****\nGuest Code: \n"));
        assertTrue(text, text.contains("TURN Password: ****\n"));
        assertFalse(text, text.contains("1234") || text.contains("s3cret"));
    }

    @Test
    public void badJsonIsBadInput() throws Exception {
        // Null, text that is not JSON, an object without destinationAddress, and a role that is
        // not a number each raise BadInputException.
        for (String json : new String[]{null, "not json", "{}", "{\"destinationAddress\":\"x\",\"role\":\"host\"}"}) {
            try {
                new ConnectData(json);
                fail(json);
            } catch (BadInputException expected) {
            }
        }
    }
}
