package com.galvalor.android.ohdlibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.galvalor.android.ohdlibrary.Exceptions.BadInputException;
import com.galvalor.android.ohdlibrary.Exceptions.NetworkConnectivityException;
import com.galvalor.android.ohdlibrary.Exceptions.WrongStateException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static facade with a single call's state shared process-wide. Listener callbacks run on a
 * background thread.
 */
public class CallManager {
	public  static enum Quality {HD, SD};
	
	/**
	 * One worker thread for every listener callback, so callbacks run one at a time, in the order
	 * they were queued.
	 */
	private static ExecutorService m_executor = Executors.newSingleThreadExecutor();
	
	private static CallManagerService m_service;
	
	private static Listener m_listener;
	private static Context  m_context;
	private static volatile CallEvent.State m_callState;
	private static volatile CallEvent.Error m_callError;
	private static ConnectData m_connectData;
	
	private static boolean   m_proximitySensor         = true;
	private static boolean   m_holdDuringIncomingCall = true;
	
	// callback function from pjsip
	private static CallManagerService.PJSipListener m_pjListen = new CallManagerService.PJSipListener(){
      @Override
      public void onPjsipCallEventChanged(CallEvent.State pjsipCallState, CallEvent.Error pjsipCallError)
      {
    		// Only a change in the state or the error reaches the listener. A repeated identical
    		// report from the service is dropped. Both fields are stored before the task is
    		// queued.
    		if ( pjsipCallState != m_callState || pjsipCallError != m_callError )
    		{
    			setCallState(pjsipCallState);
    			setCallError(pjsipCallError);
    			
    			m_executor.execute(new Runnable(){
    				@Override
    				public void run(){
    					m_listener.onCallEventChanged(pjsipCallState, pjsipCallError);
    				}
    			});
    		}
      }
    };
    
	
    private static ServiceConnection m_connection = new ServiceConnection() {
    	// bind m_service to CallManager's service object
        @Override
        public void onServiceConnected(ComponentName className,IBinder service)
        {
          // The intent targets CallManagerService, so its binder is expected here.
          CallManagerService.PJSIPBinder binder = (CallManagerService.PJSIPBinder) service;
          boolean firstBinding = m_service == null;
          
          setService(binder);
          // The first call is placed here, once binding completes, using the ConnectData stored by
          // bindService. A later binding comes from makeCall, which has placed its call itself.
          if (firstBinding) {
            connectCall();
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
        	// Clearing m_service sends the next makeCall down the start-and-bind path again.
        	setCallState(CallEvent.State.Disconnected);
        	setService(null);
        }
    };
    
    
    
    // API function to make the call
    /**
     * Makes an OHD call given the com.galvalor.android.ohdlibrary.ConnectData to use and placed on the specified Context with a com.galvalor.android.ohdlibrary.CallManager.Listener callback.
	* @param context The Context to place the call in, generally the calling Activity.
	* @param connectData This is the com.galvalor.android.ohdlibrary.ConnectData that holds all the information on how to make the call.
	* @param listener A com.galvalor.android.ohdlibrary.CallManager.Listener is passed so the application can get communicate status of the call back to the calling context.
	* @throws NetworkConnectivityException Throws this Checked Exception to be handled by the caller. 
	* @see com.galvalor.android.ohdlibrary.ConnectData
	* @see com.galvalor.android.ohdlibrary.Exceptions.BadInputException
	* @see com.galvalor.android.ohdlibrary.Exceptions.WrongStateException
	* @see com.galvalor.android.ohdlibrary.Exceptions.NetworkConnectivityException
	* 
     */
    public static void makeCall(Context context, ConnectData connectData, Listener listener) throws BadInputException, WrongStateException, NetworkConnectivityException 
    {
    	// Runs first because the connectivity check dereferences context.
    	validateInput(context, connectData);
    	checkNetworkConnectivity(context);
    	
		if ( m_service == null ) 
		{   
			initializeServiceAndConnectCall(context, connectData, listener);
		}
		else  // call service had been connected to we are going to reuse connection
		{
			// A new call is allowed only from Disconnected. A never-set state also reads as
			// Disconnected.
			if ( CallManager.getCallState() != CallEvent.State.Disconnected )
			{
				throw new WrongStateException("Already in the middle of a call. Can't make a new one");
			}
			
			// Refreshes the stored context, data and listener before connectCall reads
			// m_connectData.
			bindService(context, connectData, listener);
			connectCall();
			
		}
    }
    
	// API get call state function
    /**
     * Returns the current com.galvalor.android.ohdlibrary.CallEvent.State
     * @see com.galvalor.android.ohdlibrary.CallEvent.State
     */
    public static CallEvent.State getCallState()
    {
    	// Null means no call was ever started.
    	return (m_callState == null) ? CallEvent.State.Disconnected : m_callState;
    }
    
	// API get call quality function
    /**
     * Returns the current com.galvalor.android.ohdlibrary.CallManager.Quality for video clarity. CallState must be Connected or OnHold
     * @see com.galvalor.android.ohdlibrary.CallManager.Quality
     */
    public static Quality getCallQuality() throws WrongStateException
    {
    	if ( m_callState != CallEvent.State.Connected && m_callState != CallEvent.State.OnHold )
    	{
    		throw new WrongStateException("Can only call getCallQuality() from Connected or OnHold state.");
    	}
    			
    	// Anything the service reports other than HD is returned as SD.
    	return (m_service.getCallQuality().equals(CallManagerService.Quality.HD)) ? Quality.HD : Quality.SD;
    }
    
	// API get m_connectData function
    /**
     * Returns the current com.galvalor.android.ohdlibrary.ConnectData used to make call.
     * @see com.galvalor.android.ohdlibrary.ConnectData
     */
    public static ConnectData getConnectData()
    {
    	return m_connectData;
    }
    
	// API hangup function
    /**
     * Disconnects the current call.
     * @throws WrongStateException Call must be Connected or OnHold to call this method.
     * @see com.galvalor.android.ohdlibrary.Exceptions.WrongStateException
     * @see com.galvalor.android.ohdlibrary.CallEvent.State
     */
    public static void hangupCall() throws WrongStateException {
    	if (m_callState != CallEvent.State.Connected && m_callState != CallEvent.State.OnHold)
    	{
    		throw new WrongStateException("Call hangup from connecting state");
    	}
    	m_service.hangupCall();
    }
    
	// API send DTMF function
    /**
     * Sends the passed in String of characters as DTMF tones.
     * @param dtmf String of characters representing DMTF to send (usually numeric).
     * @throws WrongStateException Call must be in Connected state.
     * @see com.galvalor.android.ohdlibrary.Exceptions.WrongStateException
     */
    public static void dialDTMF(String dtmf) throws WrongStateException {
    	if (m_callState != CallEvent.State.Connected) 
		{
			throw new WrongStateException("Must be in Connected State to call this method.");
		}
    	m_service.dialDtmf(dtmf);
    	
    }
    
	// API hold function
    /**
     * Puts the current call on hold.
     * @throws WrongStateException Call must be in Connected state.
     * @see com.galvalor.android.ohdlibrary.Exceptions.WrongStateException
     * @see com.galvalor.android.ohdlibrary.CallEvent.State
     */
    public static void holdCall() throws WrongStateException {
    	if (m_callState != CallEvent.State.Connected) 
		{
			throw new WrongStateException("Must be in Connected State to call this method.");
		}
    	m_service.holdCall();

    }
    
	// API un-hold function
    /**
     * Activates a call that is on hold.  
     * @throws WrongStateException Cannot call this method if HOLD isn't active.
     * @see com.galvalor.android.ohdlibrary.CallEvent.State
     * @see com.galvalor.android.ohdlibrary.Exceptions.WrongStateException
     */
    public static void unholdCall() throws WrongStateException {
    	if ( m_callState !=  CallEvent.State.OnHold)
    	{
    		throw new WrongStateException("Must be in OnHold State to call this method");
    	}
    	m_service.unHoldCall();
    }
    
	// API proximity sensor function
    /**
     * (Optional) Sets whether to use the proximity sensor built into the device (yes/true) or not (no/false)
     * @param mode Default is yes (implied) as most desired given use case and avoids unintentional touch events on screen.
     */
    public static void setProximitySensor(boolean mode)
    {
    	// Stored only. Takes effect the next time connectCall pushes it to the service.
    	m_proximitySensor = mode;
    }
    
	// API hold during incoming call function
    /**
     * (Optional) Sets whether the current call is put on hold during an incoming call (yes/true) or not (no/false)
     * @param enable Default is yes.
     */
    public static void enableHoldDuringIncomingCall(boolean enable)
    {
    	// Stored only. Takes effect the next time connectCall pushes it to the service.
    	m_holdDuringIncomingCall = enable;
    }
    
    // Listener interface for library callbacks of call status events
    /**
     * Reports the status of the current call. 
     * @param eventCode Indicates the current com.galvalor.android.ohdlibrary.CallEvent.State.
     * @param error The com.galvalor.android.ohdlibrary.CallEvent.Error of the call.
     * @see com.galvalor.android.ohdlibrary.CallEvent.Error
     * @see com.galvalor.android.ohdlibrary.CallEvent.State
     */
    public static interface Listener
    {
      /**
       * Invoked on the single executor thread, not the thread that made the call.
       */
      public void onCallEventChanged(final CallEvent.State eventCode, final CallEvent.Error error);
    }
    	        	
    private static void setCallState(CallEvent.State callState) {
    	m_callState = callState;
    }
    private static void setCallError(CallEvent.Error callError) {
    	m_callError = callError;
    }
    private static void setConnectData(ConnectData connectData) {
    	m_connectData = connectData;
    }
    private static void setContext(Context context) {
    	m_context = context;
    }
    
    private static void setService(CallManagerService.PJSIPBinder binder)
    {
    	if (binder != null )
    	{
    		m_service = binder.getService();  // instantiate m_service object
    	}
    	else
    	{
    		m_service = null;
    	}
    	
    }
    
    // Call Manager Private Helper Functions
    private static void initializeServiceAndConnectCall(Context context, ConnectData connectData, Listener listener)
    {
    	
		// Hooks the service's events to m_pjListen before the service is started.
		CallManagerService.m_listener = m_pjListen;
		
		// Makes the raw field agree with getCallState(), so Connected/OnHold checks fail until the
		// service reports otherwise.
		setCallState(CallEvent.State.Disconnected);  // initial state 
		
		Intent callMgrIntent = new Intent(context, CallManagerService.class);
		// Must come before bindService. With flags 0, the bind alone would not create the service.
		context.startService(callMgrIntent);	
		
		bindService(context, connectData, listener);
		
    }
    
    private static void bindService(Context context, ConnectData connectData, Listener listener)
    {
    	// The application context, so the static field and the binding keep no Activity alive.
    	setContext(context.getApplicationContext());
    	setConnectData(connectData);
    	setListener(listener);
		Intent callMgrIntent = new Intent(context, CallManagerService.class);
		// Flags 0 omits BIND_AUTO_CREATE, so binding attaches only to a service that is already
		// running. That is why the first call starts the service before binding.
		m_context.bindService(callMgrIntent, m_connection, 0); 
    }
    
    private static void connectCall()
    {
    	// Data is handed over before makeCall so the call uses this ConnectData. Both option flags
    	// are pushed after it.
    	m_service.setConnectData(m_connectData);
    	
    	m_service.makeCall(); // connect to sip server
    	
    	m_service.setProximitySensor(m_proximitySensor); 
		
    	m_service.enableHoldDuringIncomingCall(m_holdDuringIncomingCall);
    }
    
    public static void setListener(Listener listener) {
		m_listener = listener;
	}

	private static void validateInput(Context context, ConnectData connectData) throws BadInputException 
    {
    	if ( connectData == null )
    	{
    		throw new BadInputException("com.galvalor.android.ohdlibrary.ConnectData is null");
    	}
    	if ( context == null )
    	{
    		throw new BadInputException("Context is null");
    	}
    }
    
    private static boolean checkNetworkConnectivity(Context context) throws NetworkConnectivityException 
    {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
 
    	// The only case rejected is having no active network at all.
    	if ( activeNetwork == null )
    	{
    		throw new NetworkConnectivityException("You are not connected to a network. Call Failed.");
    	}
    	return true;
    	
    }
}
