/*
 * Robolectric tests of A2dpConnector as JavaScript reaches it: each test launches the app through
 * LaunchedApp, fetches the module by name, and drives it with calls and Bluetooth broadcasts that
 * are handled before broadcast returns. Answers land in Calls objects, and the checks compare the
 * whole call list or its size, so a second callback fails a test just as a wrong value does.
 * Several tests repeat the ending event, such as a second discovery finish or bond removal, to
 * check that a request answers exactly once.
 */
package com.belvedex;

import static android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED;
import static android.bluetooth.BluetoothDevice.ACTION_FOUND;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class A2dpConnectorTest {

    /**
     * Expected record of a callback invoked once: once(true, null) gives [[true, null]], which
     * equals Calls.calls after a single invoke(true, null).
     */
    private static List<List<Object>> once(Object... args) {
        return Collections.singletonList(Arrays.asList(args));
    }

    /** Launches the app with a paired speaker, scanned so that the module knows it by name. */
    private LaunchedApp scannedSpeaker() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        app.device("00:11:22:33:44:55", "Speaker", true);
        // The name list is thrown away, because the scan matters only for what the module
        // remembers; the finish broadcast that follows ends the scan before the test goes on.
        app.<A2dpConnector>module("A2dpConnector").scanForDevices(new LaunchedApp.Calls());
        app.discoveryFinished();
        return app;
    }

    @Test
    public void scanForDevicesListsBondedAndFoundNamesOnceAtDiscoveryFinished() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        app.device("00:11:22:33:44:55", "Speaker", true);
        LaunchedApp.Calls cb = new LaunchedApp.Calls();
        app.<A2dpConnector>module("A2dpConnector").scanForDevices(cb);

        // One found device arrives while discovery runs, and the second one has no name at all.
        app.broadcast(ACTION_FOUND, app.device("00:11:22:33:44:66", "Headset", false), 0);
        app.broadcast(ACTION_FOUND, app.device("00:11:22:33:44:77", null, false), 0);
        // Nothing is answered before discovery finishes.
        assertEquals(0, cb.calls.size());
        app.discoveryFinished();
        // A repeated finish must not answer again; the size check below counts one call.
        app.discoveryFinished();

        assertEquals(1, cb.calls.size());
        // Names come as one string, each followed by a newline, in no fixed order, hence the sort.
        // With limit -1 the split keeps the empty tail, so "Speaker\nHeadset\n" gives Speaker,
        // Headset and "", and the nameless device adds no entry.
        String[] names = ((String) cb.calls.get(0).get(0)).split("\n", -1);
        Arrays.sort(names);
        assertEquals(Arrays.asList("", "Headset", "Speaker"), Arrays.asList(names));
    }

    @Test
    public void scansEndAtOnceWhenDiscoveryCannotStart() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        app.device("00:11:22:33:44:55", "Speaker", true);
        // With the radio off, ShadowBluetoothRadio makes startDiscovery return false, so no
        // discovery will ever finish.
        shadowOf(app.adapter).setEnabled(false);
        A2dpConnector connector = app.module("A2dpConnector");
        LaunchedApp.Calls all = new LaunchedApp.Calls();
        LaunchedApp.Calls named = new LaunchedApp.Calls();

        connector.scanForDevices(all);
        connector.scanForDeviceName("Headset", named);

        // Both scans answer at once: the name list holds only the bonded name, the name search
        // gives false, and no receiver is left registered.
        assertEquals(once("Speaker\n"), all.calls);
        assertEquals(once(false), named.calls);
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void scanForDeviceNameIsTrueOnExactNameAndFalseWhenDiscoveryEndsWithout() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        A2dpConnector connector = app.module("A2dpConnector");
        LaunchedApp.Calls found = new LaunchedApp.Calls();
        LaunchedApp.Calls missed = new LaunchedApp.Calls();
        // Two searches share one discovery, and the match is exact, so Speak stays false when
        // Speaker is found.
        connector.scanForDeviceName("Speaker", found);
        connector.scanForDeviceName("Speak", missed);

        app.broadcast(ACTION_FOUND, app.device("00:11:22:33:44:55", "Speaker", false), 0);
        app.discoveryFinished();

        assertEquals(once(true), found.calls);
        assertEquals(once(false), missed.calls);
    }

    @Test
    public void connectA2dpByFullNameConnectsAScannedDeviceOrNamesTheFault() throws Exception {
        LaunchedApp app = scannedSpeaker();
        A2dpConnector connector = app.module("A2dpConnector");
        LaunchedApp.Calls cb = new LaunchedApp.Calls();
        LaunchedApp.Calls unknown = new LaunchedApp.Calls();

        // Connecting by name finds the device that the scan recorded, but a prefix of that name
        // counts as unknown.
        connector.connectA2dpByFullName("Speaker", cb);
        connector.connectA2dpByFullName("Speak", unknown);

        // Success answers true with a null second argument, and failure answers false with the
        // reason.
        assertEquals(once(true, null), cb.calls);
        assertEquals("00:11:22:33:44:55", app.speaker.getConnectedDevices().get(0).getAddress());
        assertEquals(once(false, "device not found"), unknown.calls);
    }

    @Test
    public void connectA2dpByAddressConnectsThatDevice() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        LaunchedApp.Calls cb = new LaunchedApp.Calls();

        // No scan is needed when the address is given.
        app.<A2dpConnector>module("A2dpConnector").connectA2dpByAddress("00:11:22:33:44:55", cb);

        assertEquals(once(true), cb.calls);
        assertEquals("00:11:22:33:44:55", app.speaker.getConnectedDevices().get(0).getAddress());
    }

    @Test
    public void withoutTheA2dpProxyConnectAndStatusFail() throws Exception {
        // False leaves the A2DP profile proxy null, and each call then reports its own reason.
        LaunchedApp app = new LaunchedApp(false);
        A2dpConnector connector = app.module("A2dpConnector");
        LaunchedApp.Calls connect = new LaunchedApp.Calls();
        LaunchedApp.Calls connected = new LaunchedApp.Calls();

        connector.connectA2dpByAddress("00:11:22:33:44:55", connect);
        connector.isDeviceConnected("Speaker", connected);

        assertEquals(once(false, "connect method was not created successfully"), connect.calls);
        assertEquals(once(false, "init failed"), connected.calls);
    }

    @Test
    public void removeBondAndTryReconnectReconnectsOnceOnBondNone() throws Exception {
        LaunchedApp app = scannedSpeaker();
        A2dpConnector connector = app.module("A2dpConnector");
        BluetoothDevice speaker = app.adapter.getBondedDevices().iterator().next();
        LaunchedApp.Calls cb = new LaunchedApp.Calls();

        connector.removeBondAndTryReconnect("Speaker", cb);
        // A bond that is still in progress gives no answer.
        app.broadcast(ACTION_BOND_STATE_CHANGED, speaker, BOND_BONDING);
        assertEquals(0, cb.calls.size());
        // The first removal reconnects and answers true; the repeat must neither reconnect nor
        // answer again.
        app.broadcast(ACTION_BOND_STATE_CHANGED, speaker, BOND_NONE);
        app.broadcast(ACTION_BOND_STATE_CHANGED, speaker, BOND_NONE);

        assertEquals(once(true), cb.calls);
        assertEquals(Collections.singletonList(speaker), app.speaker.getConnectedDevices());
    }

    @Test
    public void removeBondAndTryReconnectFailsAtOnceWhenRemoveBondFailsOrTheNameIsUnknown() throws Exception {
        LaunchedApp app = scannedSpeaker();
        A2dpConnector connector = app.module("A2dpConnector");
        // The speaker is connected first; clearing its created-bond flag then makes removeBond
        // report failure.
        connector.connectA2dpByFullName("Speaker", new LaunchedApp.Calls());
        BluetoothDevice speaker = app.adapter.getBondedDevices().iterator().next();
        shadowOf(speaker).setCreatedBond(false);
        LaunchedApp.Calls cb = new LaunchedApp.Calls();
        LaunchedApp.Calls unknown = new LaunchedApp.Calls();

        connector.removeBondAndTryReconnect("Speaker", cb);
        connector.removeBondAndTryReconnect("Speak", unknown);
        // A later bond change must add nothing to either answer.
        app.broadcast(ACTION_BOND_STATE_CHANGED, speaker, BOND_NONE);

        assertEquals(once(false), cb.calls);
        assertEquals(once(false), unknown.calls);
    }

    @Test
    public void isDeviceConnectedMatchesPartOfAConnectedName() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        // Only the A2DP proxy lists this device, which is never paired or scanned.
        shadowOf(app.speaker).addDevice(app.device("00:11:22:33:44:55", "Kitchen Speaker", false),
                BluetoothProfile.STATE_CONNECTED);
        A2dpConnector connector = app.module("A2dpConnector");
        LaunchedApp.Calls speaker = new LaunchedApp.Calls();
        LaunchedApp.Calls headset = new LaunchedApp.Calls();

        // Part of the connected name is enough: Speaker matches Kitchen Speaker, while Headset
        // matches nothing.
        connector.isDeviceConnected("Speaker", speaker);
        connector.isDeviceConnected("Headset", headset);

        assertEquals(once(true), speaker.calls);
        assertEquals(once(false), headset.calls);
    }

    @Test
    public void goToSettingsOpensBluetoothSettings() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        LaunchedApp.Calls cb = new LaunchedApp.Calls();

        // The callback answers true once the settings screen has been started.
        app.<A2dpConnector>module("A2dpConnector").goToSettings(cb);

        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(app.activity).getNextStartedActivity().getAction());
        assertEquals(once(true), cb.calls);
    }

    @Test
    public void bluetoothStateAndTheEnableRequestsResult() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        A2dpConnector connector = app.module("A2dpConnector");
        LaunchedApp.Calls off = new LaunchedApp.Calls();
        LaunchedApp.Calls on = new LaunchedApp.Calls();
        LaunchedApp.Calls turnedOn = new LaunchedApp.Calls();

        // Checked while the radio is still on, before it is turned off.
        connector.isBluetoothOn(on);
        shadowOf(app.adapter).setEnabled(false);
        connector.isBluetoothOn(off);
        // The enable request is started for a result, and its answer arrives only through the
        // activity result below.
        connector.turnOnBluetooth(turnedOn);
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // receiveResult calls the activity's onActivityResult, which ReactActivity hands on to the
        // modules, and RESULT_OK yields true.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, null);

        assertEquals(once(false), off.calls);
        assertEquals(once(true), on.calls);
        assertEquals(once(true), turnedOn.calls);
    }

    @Test
    public void locationIsReadAgainWhenItsSettingsReturn() throws Exception {
        LaunchedApp app = new LaunchedApp(true);
        A2dpConnector connector = app.module("A2dpConnector");
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // With both providers off, location reads as off.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LaunchedApp.Calls off = new LaunchedApp.Calls();
        LaunchedApp.Calls returned = new LaunchedApp.Calls();

        connector.isLocationOnPromise(off);
        connector.goToLocationSettingsWithResult(returned);
        Intent settings = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Location is turned on while the settings screen is open.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The result is cancelled, yet the answer is true, so the answer comes from reading
        // location again and not from the result code.
        shadowOf(app.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        assertEquals(once(false), off.calls);
        assertEquals(once(true), returned.calls);
    }
}
