package com.galvalor.android.ohdlibrary.Exceptions;

/**
 * The BadInputException class is an Exception used to inform the programmer that an incorrect value was passed to a method
 */

public class BadInputException extends Exception {

    /**
     * Constructor to create a BadInputException
     * @param errorMessage Message associated with the exception. This message is specific for each instance of this class
     */
    public BadInputException(String errorMessage) {
        // Forwards the message to Exception, so getMessage returns exactly the text the caller
        // supplied.
        super(errorMessage);
    }
}
