/*
 * Holds one call participant's name, phone number and connection state, collapsing the server's
 * state strings into five ConnectState categories. getConnectState returns the display key that
 * PartyListActivity's adapter switches on.
 */
package com.galvalor.android.olympushd;

public class Party {

    public enum ConnectState{
        Hold, TalkListen, Monitor, Operator, Other
    }

    private String name;
    private String phoneNumber;
    private ConnectState connectState;
    private final String musicHold = "musicHold";
    private final String onHold = "onHold";
    private final String monitor = "monitor";
    private final String talkListen = "talkListen";
    private final String talkOp = "talkOp";
    private final String muteOp = "muteOp";

    Party(String name, String number, String connectState){
        this.name = name;
        this.phoneNumber = number;
        setConnectState(connectState);
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Returns the enum name, except for TalkListen, which becomes Talk/Listen; these strings must
     * match the adapter's switch cases.
     */
    public String getConnectState() { return (connectState == ConnectState.TalkListen) ? "Talk/Listen" : connectState.toString();}

    public void setConnectState(String connectState)
    {
        // Matching ignores case: MUSICHOLD and onHold both give Hold, talkOp and muteOp both give
        // Operator, and any unknown value gives Other. A null argument throws
        // NullPointerException.
        if( connectState.equalsIgnoreCase(this.musicHold) || connectState.equalsIgnoreCase(this.onHold)) {
            this.connectState = ConnectState.Hold;
        }else if( connectState.equalsIgnoreCase(this.talkListen)){
            this.connectState = ConnectState.TalkListen;
        }else if( connectState.equalsIgnoreCase(this.monitor)){
            this.connectState = ConnectState.Monitor;
        }else if( connectState.equalsIgnoreCase(this.talkOp) || connectState.equalsIgnoreCase(this.muteOp)){
            this.connectState = ConnectState.Operator;
        }else{
            this.connectState = ConnectState.Other;
        }
    }
}
