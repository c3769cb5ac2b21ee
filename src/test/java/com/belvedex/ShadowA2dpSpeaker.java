package com.belvedex;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

/**
 * Device stand-in: the A2DP speaker. Robolectric's own shadow leaves the hidden
 * BluetoothA2dp.connect to the framework, which answers false with no Bluetooth stack; this
 * speaker accepts every connect and is then among the connected devices.
 */
@Implements(BluetoothA2dp.class)
public class ShadowA2dpSpeaker extends ShadowBluetoothA2dp {

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        return true;
    }
}
