package com.galvalor.android.ohdlibrary.Exceptions;

/**
 * The NetworkConnectivityException is used to inform the programmer that a method was called when the device couldn't access the internet
 */

public class NetworkConnectivityException extends Exception {

    /**
     * Constructor to create a NetworkConnectivityException
     * @param errorMessage Message associated with the exception. This message is specific for each instance of this class
     */
    public NetworkConnectivityException(String errorMessage) {
        // Forwards the message to Exception unchanged, so getMessage returns exactly the text the
        // caller supplied.
        super(errorMessage);
    }
}
