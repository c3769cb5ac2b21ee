package com.belvedex;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Device stand-in: the Bluetooth radio. Robolectric's own shadow starts a discovery even while the
 * radio is off; like a real adapter, this one then refuses.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBluetoothRadio extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean startDiscovery() {
        return isEnabled() && super.startDiscovery();
    }
}
