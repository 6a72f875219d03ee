package com.galvalor.android.olympushd;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

public class MyApplication extends Application {

    private boolean bluetoothDeviceConnected = false;

    public boolean getBluetoothDeviceConnected()
    {
        AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        //If either SCO or A2DP is on, we know that there is a bluetooth device connected
        if(!am.isBluetoothScoOn() && !am.isBluetoothA2dpOn())
            return bluetoothDeviceConnected;
        else
            return true;
    }

    /**
     * This flag is only a fallback: the getter returns true whenever SCO or A2DP is on, whatever
     * is stored here.
     */
    public void setBluetoothDeviceConnected(boolean in)
    {
        bluetoothDeviceConnected = in;
    }
}
