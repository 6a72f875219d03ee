package com.galvalor.android.ohdlibrary;

import android.app.Notification;

import com.galvalor.android.ohdlibrary.Exceptions.BadInputException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bundling of all the configuration data used to initiate a com.galvalor.android.ohdlibrary.CallManager call. 
 * 
 * Developers must fill out the com.galvalor.android.ohdlibrary.ConnectData object using setters before passing it to the com.galvalor.android.ohdlibrary.CallManager.  
 * 
 * Note: The values can also be passed via a JSON string. 
 * 
 * @see com.galvalor.android.ohdlibrary.CallManager
 * 
 */
	public class ConnectData
	{	
		/* keys used by the JSON parser */
		private final String SOLUTION_ID = "solutionID";  
		private final String DESTINATION_ADDRESS = "destinationAddress";
		private final String OUTBOUND_PROXY_ADDRESS = "outboundProxyAddress";
		private final String VERIFY_SERVER = "verifyServer";
		private final String STUN_ADDRESS = "stunAddress";
		private final String TURN_USERNAME = "turnUsername";
		private final String TURN_PASSWORD = "turnPassword";
		private final String TURN_REALM = "turnRealm";
		private final String TURN_ADDRESS = "turnAddress";
		private final String TUNNEL_SERVER_ADDRESS = "tunnelServerAddress";
		private final String CONNECT_DELAY = "connectDelay";
		private final String CONNECT_MESSAGE = "connectMessage";
		private final String SEND_DTMF_PASSCODE = "sendDTMFPasscode";
		private final String USER_DEF_ONE = "userDefOne";
		private final String DISPLAY_NAME = "displayName";
		private final String USERNAME = "username";

		private final String HOST_CODE = "hostCode";
		private final String GUEST_CODE = "guestCode";
		private final String ROLE = "role";

		/**
		 * String fields start as "" and every setter maps null to "", so the equals() calls in
		 * this class never meet null.
		 */
		private String m_hostCode = "";
		private String m_guestCode = "";
		private String m_stunAddress = "";          // IP Address:Port
		private String m_destinationAddress = "";   // IP Address:Port
		private String m_destinationIPAddress = ""; // IP address
		/**
		 * Ports stay 0 until the matching address setter runs. After that, they hold a parsed port
		 * or the default.
		 */
		private int m_destinationPort;              // Port
		private String m_outboundProxyAddress = ""; // IP Address:Port
		private String m_outboundProxyIPAddress = ""; // IP address
		private int m_outboundProxyPort;              // Port
		private int m_connectDelay;
		/**
		 * The default "1" survives JSON with no connectMessage. Passing null to the setter gives
		 * "", not "1".
		 */
		private String m_connectMessage = "1";
		private boolean m_sendDTMFPasscode;

		private String m_turnUsername = "";
		private String m_turnPassword = "";
		private String m_turnRealm = "";
		private String m_turnAddress = "";
		private String m_turnIPAddress = "";
		private int m_turnPort;

		private String m_tunnelServerAddress = "";
		
		private int m_solutionID;
		private boolean m_verifyServer;
		
		private String m_displayName = "";
		private String m_username = "";
		private int m_role;

		private String m_userDefOne = "";

		private Notification m_notification;
		
		/**
		 * Leaves the defaults: empty strings, zero numbers, false flags, connect message "1".
		 */
		public ConnectData()
		{
			
		}
		
		public ConnectData(String jsonConnectData) throws JSONException, BadInputException
		{
			try
			{
				
				// Thrown inside the try, so a null string reaches the caller as BadInputException.
				if ( jsonConnectData == null)
				{
					throw new JSONException("com.galvalor.android.ohdlibrary.ConnectData String is NULL");
				}
				
				JSONObject json = new JSONObject(jsonConnectData);
				
				// The only required key. If it is missing or not a string, getString throws and
				// the constructor fails with BadInputException.
				setDestinationAddress (json.getString(DESTINATION_ADDRESS));
				
				// Every other key is optional. isNull is true for an absent key and for JSON null,
				// so the default stays.
				if ( !json.isNull(TURN_ADDRESS) )
				{
					setTURNAddress (json.getString(TURN_ADDRESS));
				}
				
				if ( !json.isNull(TURN_USERNAME) )
				{
					setTURNUsername (json.getString(TURN_USERNAME));
				}
				
				if ( !json.isNull(TURN_PASSWORD) )
				{
					setTURNPassword (json.getString(TURN_PASSWORD));
				}
				
				if ( !json.isNull(TURN_REALM) )
				{
					setTURNRealm (json.getString(TURN_REALM));
				}
				if ( !json.isNull(SOLUTION_ID) )
				{
					setSolutionID (json.getInt(SOLUTION_ID));
				}
				if ( !json.isNull(OUTBOUND_PROXY_ADDRESS) )
				{
					setOutboundProxyAddress (json.getString(OUTBOUND_PROXY_ADDRESS));
				}
				if ( !json.isNull(VERIFY_SERVER) )
				{
					setVerifyServer(json.getBoolean(VERIFY_SERVER));
				}
				if ( !json.isNull(STUN_ADDRESS) )
				{
					setSTUNAddress(json.getString(STUN_ADDRESS));
				}

				if ( !json.isNull(TUNNEL_SERVER_ADDRESS) )
				{
					setTunnelServerAddress(json.getString(TUNNEL_SERVER_ADDRESS));
				}
				if ( !json.isNull(CONNECT_DELAY) )
				{
					setConnectDelay(json.getInt(CONNECT_DELAY));
				}
				if ( !json.isNull(CONNECT_MESSAGE) )
				{	
					setConnectMessage(json.getString(CONNECT_MESSAGE));
				}
				if ( !json.isNull(SEND_DTMF_PASSCODE) )
				{
					setSendDTMFPasscode(json.getBoolean(SEND_DTMF_PASSCODE));
				}
				if ( !json.isNull(USER_DEF_ONE) )
				{
					setUserDefOne(json.getString(USER_DEF_ONE));
				}

				if ( !json.isNull(HOST_CODE) )
				{
					setHostCode(json.getString(HOST_CODE));
				}
				if ( !json.isNull(GUEST_CODE) )
				{
					setGuestCode(json.getString(GUEST_CODE));
				}
				if ( !json.isNull(ROLE) )
				{
					setRole(json.getInt(ROLE));
				}
				if ( !json.isNull(DISPLAY_NAME) )
				{
					setDisplayName(json.getString(DISPLAY_NAME));
				}
				if ( !json.isNull(USERNAME) )
				{
					setUsername(json.getString(USERNAME));
				}
			}
			catch(JSONException e)
			{
				// Any parse or type error is rewrapped, so this constructor never lets a
				// JSONException escape.
				throw new BadInputException("Bad com.galvalor.android.ohdlibrary.ConnectData: " + e);
			}
		}
		
		/**
		 * Returns "" when the array is null or the index is past the end.
		 */
		private String getConnectData(String[] stringArray, int whichOne)
		{
			if (stringArray != null && whichOne < stringArray.length )
			{
				return stringArray[whichOne];
			}
			else
			{
				return "";
			}
		}
		
		/**
		 * Returns the HostCode currently set. 
		 * 
		 */
		public String getHostCode()
		{
			return m_hostCode;
		}

		/**
		 * Sets Host Code used to connect to the destination side.
		 */
		public void setHostCode(String hostCode)
		{
			if(hostCode == null)
			{
				m_hostCode = "";
			}
			else
			{
				m_hostCode = hostCode;
			}
		}

		/**
		 * Returns the Guest Code currently set.
		 * 
		 */
		public String getGuestCode()
		{
			return m_guestCode;
		}

		/**
		 * Sets Guest Code used to connect to the destination side.
		 *  
		 */
		public void setGuestCode(String guestCode)
		{
			if(guestCode == null)
			{
				m_guestCode = "";
			}
			else
			{
				m_guestCode = guestCode;
			}

		}


		/**
		 * Returns the STUN address currently set.
		 *  
		 */
		public String getSTUNAddress()
		{
			return m_stunAddress;
		}

		/**
		 * Sets the STUN address. Format is IP Address:Port
		 */
		public void setSTUNAddress(String stunAddress)
		{
			if(stunAddress == null)
			{
				m_stunAddress = "";  // in case 
			}
			else
			{
				m_stunAddress = stunAddress;
			}	
		}

		/**
		 * Returns the destination address currently set.
		 */
		public String getDestinationAddress()
		{
			return m_destinationAddress;
		}
		
		/**
		 * Sets the destination address to the passed in string. The format is expected to be a string of the form IP Address:Port.
		 * The port defaults to 5060 if missing or invalid.
		 */
		public void setDestinationAddress(String destinationAddress)
		{
			if(destinationAddress == null)
			{
				m_destinationAddress = "";
			}
			else
			{
				m_destinationAddress = destinationAddress;
			}
			// The parameter is reused as a working copy. m_destinationAddress keeps the full text,
			// including any ";transport=" suffix, because isTCPEnabled and isTLSEnabled read that
			// suffix.
			destinationAddress = m_destinationAddress;
			
			// Need to strip away transport parameter at end of address
			String needle = "([^:@]+(:\\d+)?);";
			
			Pattern pattern = Pattern.compile(needle);
			Matcher matcher = pattern.matcher(m_destinationAddress);
			
			if(matcher.find())
			{
				destinationAddress = matcher.group(1);
			}
			
			String[] destinationAddressArray = destinationAddress.split(":");
			
			if(destinationAddressArray.length >= 2)
			{
				m_destinationIPAddress = destinationAddressArray[0];
				
				try
				{
					m_destinationPort = Integer.parseInt(destinationAddressArray[1]);
				}
				catch(NumberFormatException e)
				{
					m_destinationPort = 5060;
				}
			}
			else
			{
				m_destinationIPAddress = destinationAddress;
				m_destinationPort = 5060;
			}
			
		}

		/**
		 * Returns the destination IP address. 
		 * 
		 */
		public String getDestinationIPAddress()
		{
			return m_destinationIPAddress;
		}

		/**
		 * Returns the destination port. 
		 * 
		 */
		public int getDestinationPort()
		{
			return m_destinationPort;
		}

		/**
		 * Returns the outbound proxy address currently set.
		 * 
		 */
		public String getOutboundProxyAddress()
		{
			return m_outboundProxyAddress;
		}

		/**
		 * Sets the address of the outbound proxy to the passed in string. The format is expected to be a string of the form 
		 * IP Address:Port. The port defaults to 5060 if missing or invalid.
		 *  
		 */
		public void setOutboundProxyAddress(String outboundProxyAddress)
		{
			if(outboundProxyAddress == null)
			{
				m_outboundProxyAddress = "";
			}
			else
			{
				m_outboundProxyAddress = outboundProxyAddress;
			}
			outboundProxyAddress = m_outboundProxyAddress;
			
			// Need to strip away transport parameter at end of address
			String needle = "([^:@]+(:\\d+)?);";
			
			Pattern pattern = Pattern.compile(needle);
			Matcher matcher = pattern.matcher(m_outboundProxyAddress);
			
			if(matcher.find())
			{
				outboundProxyAddress = matcher.group(1);
			}
			
			String[] outboundProxyAddressArray = outboundProxyAddress.split(":");
			
			if(outboundProxyAddressArray.length >= 2)
			{
				m_outboundProxyIPAddress = outboundProxyAddressArray[0];
				
				try
				{
					m_outboundProxyPort = Integer.parseInt(outboundProxyAddressArray[1]);
				}
				catch(NumberFormatException e)
				{
					m_outboundProxyPort = 5060;
				}
			}
			else
			{
				m_outboundProxyIPAddress = outboundProxyAddress;
				m_outboundProxyPort = 5060;
			}
		}

		/**
		 * Returns the outbound proxy IP address. 
		 * 
		 */
		public String getOutboundProxyIPAddress()
		{
			return m_outboundProxyIPAddress;
		}

		/**
		 * Returns the outbound proxy port. 
		 * 
		 */
		public int getOutboundProxyPort()
		{
			return m_outboundProxyPort;
		}

		/**
		 * Returns the connect delay currently set. 
		 *
		 */
		public int getConnectDelay()
		{
			return m_connectDelay;
		}

		/**
		 * Sets the delay before placing the call to connect to the destination side.
		 */
		public void setConnectDelay(int connectDelay)
		{
			m_connectDelay = connectDelay;
		}

		/**
		 * Returns the connection message currently set. 
		 *  
		 */
		public String getConnectMessage()
		{
			return m_connectMessage;
		}

		/**
		 * Sets the connection message. 
		 */
		public void setConnectMessage(String connectMessage)
		{
			if(connectMessage == null)
			{
				m_connectMessage = "";
			}
			else
			{
				m_connectMessage = connectMessage;
			}
		}

		/**
		 * Returns the DTMF passcode send flag state. 
		 * 
		 */
		public boolean getSendDTMFPasscode()
		{
			return m_sendDTMFPasscode;
		}

		/**
		 * Sets a flag that specifies whether the passcode should be sent as DTMF tones.
		 *  
		 */
		public void setSendDTMFPasscode(boolean sendDTMFPasscode)
		{
			m_sendDTMFPasscode = sendDTMFPasscode;
		}

		/**
		 * Returns the TURN username currently set.
		 * 
		 */
		public String getTURNUsername()
		{
			return m_turnUsername;
		}

		/**
		 * Sets the user name used for the TURN server authentication. 
		 *
		 */
		public void setTURNUsername(String turnUsername)
		{
			if(turnUsername == null)
			{
				m_turnUsername = "";
			}
			else
			{
				m_turnUsername = turnUsername;
			}
		}

		/**
		 * Returns the TURN password currently set. 
		 *
		 */
		public String getTURNPassword()
		{
			return m_turnPassword;
		}

		/**
		 * Sets the password used for the TURN server authentication. 
		 */
		public void setTURNPassword(String turnPassword)
		{
			if(turnPassword == null)
			{
				m_turnPassword = "";
			}
			else
			{
				m_turnPassword = turnPassword;
			}
		}

		/**
		 * Returns the TURN realm currently set. 
		 * 
		 */
		public String getTURNRealm()
		{
			return m_turnRealm;
		}

		/**
		 * Sets the realm used for the TURN server authentication. 
		 */
		public void setTURNRealm(String turnRealm)
		{
			if(turnRealm == null)
			{
				m_turnRealm = "";
			}
			else
			{
				m_turnRealm = turnRealm;
			}
		}

		public String getTURNAddress()
		{
			return m_turnAddress;
		}

		/**
		 * Sets the TURN server address. Format is IP Address:Port; the port defaults to 3479 if missing or invalid.
		 */
		public void setTURNAddress(String turnAddress)
		{
			if(turnAddress == null)
			{
				m_turnAddress = "";
			}
			else
			{
				m_turnAddress = turnAddress;
			}
			
			String[] turnAddressArray = m_turnAddress.split(":");
			
			if(turnAddressArray.length >= 2)
			{
				m_turnIPAddress = turnAddressArray[0];
				
				try
				{
					m_turnPort = Integer.parseInt(turnAddressArray[1]);
				}
				catch(NumberFormatException e)
				{
					m_turnPort = 3479;
				}
			}
			else
			{
				m_turnIPAddress = m_turnAddress;
				m_turnPort = 3479;
			}
		}

		/**
		 * Returns the TURN IP Address (without port) of the TURN server currently set. 
		 *
		 */
		public String getTURNIPAddress()
		{
			return m_turnIPAddress;
		}

		/**
		 * Returns the port of the TURN server currently set. 
		 * 
		 */
		public int getTURNPort()
		{
			return m_turnPort;
		}


		/**
		 * Returns the tunnel server address currently set. 
		 *  
		 */
		public String getTunnelServerAddress()
		{
			return m_tunnelServerAddress;
		}

		/**
		 * Sets the address of the tunnel server used for tunneling. If the address is a URI, only its host is kept.
		 * Null or empty input is ignored.
		 *  
		 * @param tunnelServerAddress Hostname/IP address or URI of the tunnel server.
		 */
		public void setTunnelServerAddress(String tunnelServerAddress)
		{
			// Null or empty input leaves the previous value unchanged, unlike the other setters,
			// which reset to "".
			if(tunnelServerAddress == null || tunnelServerAddress.equals(""))
			{
				return;
			}

			try
			{
				URI tunnelServerAddressURI = new URI(tunnelServerAddress);
				m_tunnelServerAddress = tunnelServerAddressURI.getHost();
			}
			catch(URISyntaxException e)
			{
				m_tunnelServerAddress = tunnelServerAddress;
			}

			if(m_tunnelServerAddress == null)
			{
				m_tunnelServerAddress = tunnelServerAddress;
			}
		}

		public boolean isTunnelingEnabled()
		{
			// Every condition must hold. A non-empty proxy also needs a non-empty IP part. All
			// four operands are read at call time, so later setter calls change the result.
			return ((isTCPEnabled()||isTLSEnabled())                               // TCP or TLS enabled
						&& (m_outboundProxyAddress.equals("")                      // Outbound Proxy empty or...
							|| !m_outboundProxyIPAddress.equals(""))               // Outbound Proxy contains an IP address
				    && !m_destinationIPAddress.equals("")                          // Destination IP Address isn't empty
				    && !m_turnIPAddress.equals("")                                 // TURN IP Address isn't empty
				    && !m_tunnelServerAddress.equals(""));                         // Tunnel Server Address isn't empty
		}

		/**
		 * Returns the Solution ID currently set.
		 *  
		 */
		public int getSolutionID()
		{
			return m_solutionID;
		}

		/**
		 * Sets the id indicating the expected solution. 
		 * 
		 * @param solutionID Accepted values are 0 and 1; any other value is stored as 0.
		 */
		public void setSolutionID(int solutionID)
		{
			// Only 0 and 1 are kept. For example, 2 or -1 becomes 0.
			if (solutionID >= 0 && solutionID <= 1)
			{
				m_solutionID = solutionID;
			}
			else
			{
				m_solutionID = 0;
			}
		}
		
		/**
		 * Returns whether TCP has been enabled or not.
		 *  
		 */
		public boolean isTCPEnabled()
		{
			// The transport comes from the proxy when one is set, otherwise from the destination.
			// The match ignores case, and the suffix must end the string: ";transport=TCP" counts,
			// ";transport=tcp;lr" does not.
			if(!m_outboundProxyAddress.equals(""))
			{
				return m_outboundProxyAddress.toLowerCase().endsWith("transport=tcp");
			}
			else
			{
				return m_destinationAddress.toLowerCase().endsWith("transport=tcp");
			}
		}
		/**
		 * Returns whether TLS has been enabled or not. 
		 */
		public boolean isTLSEnabled()
		{
			if(!m_outboundProxyAddress.equals(""))
			{
				return m_outboundProxyAddress.toLowerCase().endsWith("transport=tls");
			}
			else
			{
				return m_destinationAddress.toLowerCase().endsWith("transport=tls");
			}
		}

		/**
		 * Returns whether TLS verification of the destination host has been enabled or not.
		 * 
		 */
		public boolean getVerifyServer()
		{
			// The stored flag is kept but reported only while TLS is enabled.
			if(isTLSEnabled())
			{
				return m_verifyServer;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Enables or disables TLS verification of the destination host. 
		 *  
		 * @param verifyServer Flag to enable or disable TLS verification.
		 */
		public void setVerifyServer(boolean verifyServer)
		{
			m_verifyServer = verifyServer;
		}

		/**
		 * Returns the role currently set. 
		 * 
		 */
		public int getRole()
		{
			return m_role;
		}

		/**
		 * Sets the role to connect to the destination as.
		 *  
		 */
		public void setRole(int role)
		{
			m_role = role;
		}
		
		/**
		 * Returns the display name currently set. 
		 * 
		 */
		public String getDisplayName()
		{
			return m_displayName;
		}

		/**
		 * Sets the display name.
		 *  
		 */
		public void setDisplayName(String displayName)
		{
			if(displayName == null)
			{
				m_displayName = "";
			}
			else
			{
				m_displayName = displayName;
			}
		}

		/**
		 * Returns the username currently set. 
		 * 
		 */
		public String getUsername()
		{
			return m_username;
		}

		/**
		 * Sets the username.
		 *  
		 */
		public void setUsername(String username)
		{
			if(username == null)
			{
				m_username = "";
			}
			else
			{
				m_username = username;
			}
		}

		/**
		 * Returns the user defined data currently set. 
		 * 
		 */
		public String getUserDefOne()
		{
			return m_userDefOne;
		}

		/**
		 * Sets user defined data. 
		 *  
		 */
		public void setUserDefOne(String userDefOne)
		{
			if(userDefOne == null)
			{
				m_userDefOne = "";
			}
			else
			{
				m_userDefOne = userDefOne;
			}
		}
		
		/**
		 * Returns the Android Notification object set. 
		 * 
		 */
		public Notification getNotification()
		{
			return m_notification;
		}

		/**
		 * Sets reference to a notification for the call. 
		 *  
		 */
		public void setNotification(Notification notification)
		{
			m_notification = notification;
		}

		@Override
		public String toString()
		{
			StringBuilder connectData = new StringBuilder();
			// The codes and the TURN password show only whether they are set, since this text is logged.
			connectData.append("Host Code: ");
			connectData.append(m_hostCode.isEmpty() ? "" : "****");
			connectData.append('\n');
			connectData.append("Guest Code: ");
			connectData.append(m_guestCode.isEmpty() ? "" : "****");
			connectData.append('\n');
			connectData.append("STUN Address: ");
			connectData.append(m_stunAddress);
			connectData.append('\n');
			connectData.append("Destination Address: ");
			connectData.append(m_destinationAddress);
			connectData.append('\n');
			connectData.append("Destination IP Address: ");
			connectData.append(m_destinationIPAddress);
			connectData.append('\n');
			connectData.append("Destination Port: ");
			connectData.append(m_destinationPort);
			connectData.append('\n');
			connectData.append("Outbound Proxy Address: ");
			connectData.append(m_outboundProxyAddress);
			connectData.append('\n');
			connectData.append("Outbound Proxy IP Address: ");
			connectData.append(m_outboundProxyIPAddress);
			connectData.append('\n');
			connectData.append("Outbound Proxy Port: ");
			connectData.append(m_outboundProxyPort);
			connectData.append('\n');
			connectData.append("Connect Delay: ");
			connectData.append(m_connectDelay);
			connectData.append('\n');
			connectData.append("Connect Message: ");
			connectData.append(m_connectMessage);
			connectData.append('\n');
			connectData.append("Send DTMF Passcode: ");
			connectData.append(m_sendDTMFPasscode);
			connectData.append('\n');
			connectData.append("TURN Username: ");
			connectData.append(m_turnUsername);
			connectData.append('\n');
			connectData.append("TURN Password: ");
			connectData.append(m_turnPassword.isEmpty() ? "" : "****");
			connectData.append('\n');
			connectData.append("TURN Realm: ");
			connectData.append(m_turnRealm);
			connectData.append('\n');
			connectData.append("TURN Address: ");
			connectData.append(m_turnAddress);
			connectData.append('\n');
			connectData.append("TURN IP Address: ");
			connectData.append(m_turnIPAddress);
			connectData.append('\n');
			connectData.append("TURN Port: ");
			connectData.append(m_turnPort);
			connectData.append('\n');
			connectData.append("Tunnel Server Address: ");
			connectData.append(m_tunnelServerAddress);
			connectData.append('\n');
			connectData.append("Tunneling Enabled: ");
			// Derived flags are computed when toString runs, not stored.
			connectData.append(isTunnelingEnabled());
			connectData.append('\n');
			connectData.append("Solution ID: ");
			connectData.append(m_solutionID);
			connectData.append('\n');
			connectData.append("TCP Enabled: ");
			connectData.append(isTCPEnabled());
			connectData.append('\n');
			connectData.append("TLS Enabled: ");
			connectData.append(isTLSEnabled());
			connectData.append('\n');
			connectData.append("Verify Server: ");
			// Prints the raw flag, not the TLS-gated value from getVerifyServer().
			connectData.append(m_verifyServer);
			connectData.append('\n');
			connectData.append("Role: ");
			connectData.append(m_role);
			connectData.append('\n');
			connectData.append("Display Name: ");
			connectData.append(m_displayName);
			connectData.append('\n');
			connectData.append("Username: ");
			connectData.append(m_username);
			connectData.append('\n');

			return connectData.toString();
		}
	}
