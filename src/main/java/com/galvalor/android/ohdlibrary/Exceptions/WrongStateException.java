package com.galvalor.android.ohdlibrary.Exceptions;

/**
 * The WrongStateException class is an Exception used to inform the programmer that they are attempting to do something while OHD is in an invalid state
 */

public class WrongStateException extends Exception {

    /**
     * Constructor to create a WrongStateException
     * @param errorMessage Message associated with the exception. This message is specific for each instance of this class
     */
    public WrongStateException(String errorMessage) {
        // Forwards the message to Exception unchanged; callers such as the keypad log it through
        // toString.
        super(errorMessage);
    }
}
