package com.galvalor.android.ohdlibrary;

/**
 * The states a call goes through and the error that comes with each change, as reported to a
 * com.galvalor.android.ohdlibrary.CallManager.Listener.
 */
public class CallEvent {
    public static enum State {Disconnected, Connecting, Connected, OnHold, Disconnecting}

    public static enum Error {NoError, CallFailure}
}
