/*
 * A React Native module that gives JavaScript control over Bluetooth A2DP audio connections,
 * Bluetooth and location state, and the matching system settings screens. Scan methods register
 * broadcast receivers that fill the shared devices map, keyed by device name, with bonded and
 * discovered devices. The connect methods then look devices up in that map or by address and call
 * the hidden connect method on the A2DP profile proxy through reflection. That proxy arrives
 * asynchronously from the service listener after construction, so connects fail until it is set.
 * Settings requests store a promise that the activity-result listener resolves when the user
 * returns.
 */
package com.belvedex;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class A2dpConnector extends ReactContextBaseJavaModule {
    ReactApplicationContext reactContext;
    ReactContextBaseJavaModule reactContextBaseJavaModule;
    Method connect;
    /**
     * Stays null until onServiceConnected stores the A2DP proxy, so every method that uses it
     * checks for null first or lets the resulting exception reach its callback.
     */
    BluetoothA2dp proxy;
    BluetoothAdapter adapter;
    IntentFilter BlueToothScanfilter;
    Callback initCallBackObject;
    /**
     * Keyed by device name, so a later device with the same name replaces an earlier one; entries
     * are added by bonded lookup and both scan receivers and are never removed.
     */
    HashMap<String,BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares them to decide
     * which stored promise to resolve and how to compute its value.
     */
    private static final int TURN_ONN_LOCATION_REQUEST = 4681;
    private static final int TURN_ONN_BLUETOOTH_REQUEST = 4682;

    public A2dpConnector(ReactApplicationContext _context) {
        super(_context);
        reactContext = _context;
        // Registered before the adapter check, so location-settings results are still delivered on
        // devices without Bluetooth.
        reactContext.addActivityEventListener(mActivityEventListener);
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return; // no bluetooth on device
        }
        // The proxy is delivered later through mserviceListener, not returned here.
        adapter.getProfileProxy(_context, mserviceListener, BluetoothProfile.A2DP);
        // One filter is shared by both scan receivers; it is only built when an adapter exists.
        BlueToothScanfilter = new IntentFilter();
        BlueToothScanfilter.addAction(BluetoothDevice.ACTION_FOUND);
        BlueToothScanfilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        BlueToothScanfilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }

    /**
     * Store bonded devices to devices hashmap
     */
    private void findBondedDevices() {
        // Adds paired devices under their names even when they are out of range, so they are
        // available to connect by name without being discovered.
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices)
            devices.put(bt.getName(), bt);
    }

    /**
     * Returns the reflected connect result, or false when reflection fails; a missing device or
     * proxy throws instead, and the public callers catch that and pass its message to JavaScript.
     */
    private Boolean connectA2dpByDevice(BluetoothDevice _device) {
        if (_device == null )
            throw new NullPointerException("device not found");
        if (proxy == null)
            throw new NullPointerException("connect method was not created successfully");
        try {
            // BluetoothA2dp.connect is not public API, so it is found by reflection on every call.
            // The Method is kept in the field, which removeBondAndTryReconnect fills the same way
            // before handing it to the unbond receiver.
            connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
            return (Boolean)connect.invoke(proxy, _device);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return false;
    }

    @ReactMethod
    public void connectA2dpByAddress(String mac_address, Callback cb) {
        try {
            // An address the adapter rejects throws here, which the catch below reports as false
            // plus the exception message.
            BluetoothDevice _device = adapter.getRemoteDevice(mac_address);
            cb.invoke(connectA2dpByDevice(_device));
        }catch (Exception ex) {
            cb.invoke(false,ex.getMessage());
        }
    }



    @ReactMethod
    public void scanForDevices(Callback cb) {
        // Each call gets its own receiver, which unregisters itself once it reports the finished
        // scan.
        BroadcastReceiver receiver = new FullScanBroadCastReciever(cb);
        getCurrentActivity().registerReceiver(receiver, BlueToothScanfilter);
        // Bonded devices are added before discovery, so they appear in the reported names even if
        // discovery finds nothing.
        findBondedDevices();
        // A discovery that cannot start (e.g. Bluetooth off) ends at once with what is known.
        if (!adapter.startDiscovery())
            receiver.onReceive(getCurrentActivity(), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    @ReactMethod
    public void scanForDeviceName(String deviceName, Callback cb) {
        // The receiver reports true on the first discovered device whose name matches exactly, or
        // false when discovery finishes first.
        BroadcastReceiver receiver = new NameScanBroadCastReciever(deviceName, cb);
        getCurrentActivity().registerReceiver(receiver, BlueToothScanfilter);
        findBondedDevices();
        // If discovery cannot start, the synthetic finished broadcast reports false, although
        // bonded devices added just before can still be connected by name.
        if (!adapter.startDiscovery())
            receiver.onReceive(getCurrentActivity(), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    @ReactMethod()
    public void connectA2dpByFullName(String deviceName,Callback cb) {
        if (devices == null) {
            cb.invoke(false,"scan not started");
            return;
        }
        // Exact, case-sensitive lookup; an unknown name gives null, which connectA2dpByDevice
        // turns into a "device not found" failure.
        BluetoothDevice _device = devices.get(deviceName);
        try {
            // The null second argument keeps the success callback at the same arity as the failure
            // callback.
            cb.invoke(connectA2dpByDevice(_device),null);
        }
        catch (Exception ex) {
            cb.invoke(false,ex.getMessage());
        }
    }

    private Boolean removeBond(BluetoothDevice btDevice)
    {
        Boolean returnValue = false;
        try {
            // removeBond is looked up by reflection on the device's runtime class; any reflection
            // failure leaves the result false.
            Method method = btDevice.getClass().getMethod("removeBond");
            returnValue = (Boolean) method.invoke(btDevice);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    @ReactMethod
    public void removeBondAndTryReconnect(String deviceName, Callback done){
        BluetoothDevice _device = devices.get(deviceName);
        try {
            // If this lookup fails, connect keeps whatever Method it held before, and that value
            // is what the receiver gets.
            connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        final BroadcastReceiver unBondReciever = new UnBondBroadcastReceiver(connect, _device, done);
        // Registered before removeBond is called, so the bond-state broadcast cannot arrive before
        // anything is listening.
        reactContext.registerReceiver(unBondReciever, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // An unknown name or a false result means no unbond broadcast will follow, so the receiver
        // is removed here. On success the receiver removes itself.
        if (_device == null || !removeBond(_device)) {
            done.invoke(false);
            reactContext.unregisterReceiver(unBondReciever);
        }
    }

    private class UnBondBroadcastReceiver extends BroadcastReceiver {
        BluetoothDevice _device = null;
        Callback _callback = null;
        Method _connect = null;

        private UnBondBroadcastReceiver(Method connect,BluetoothDevice device, Callback callback) {
            _device = device;
            _callback = callback;
            _connect = connect;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int status = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            // A missing bond-state extra falls back to -1, which never equals BOND_NONE; the
            // device is matched by name, not by address.
            if (status == BluetoothDevice.BOND_NONE && _device.getName().equals(d.getName())) {
                    Boolean isConnected = false;
                    try {
                        // Reads the proxy field when the broadcast arrives, not when the receiver
                        // was built.
                        isConnected = (Boolean) _connect.invoke(proxy, _device);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    // Unregisters before invoking the callback, so one unbond produces a single
                    // reconnect attempt.
                    context.unregisterReceiver(this);
                    _callback.invoke(isConnected);
            }
        }
    }

    private class FullScanBroadCastReciever extends BroadcastReceiver {
        Callback _scanDoneReciever = null;

        private FullScanBroadCastReciever(Callback cb) {
            _scanDoneReciever = cb;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                // nothing to do when discovery starts
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Joins every key with a trailing newline, e.g. devices "A" and "B" give "A\nB\n"
                // in map order; an empty map gives "".
                Set set = devices.entrySet();
                Iterator i = set.iterator();
                String devicesNames = "";
                while(i.hasNext()){
                    Map.Entry me = (Map.Entry)i.next();
                    devicesNames+=me.getKey()+"\n";
                }
                // Clearing the callback makes a second finished broadcast, such as a real one
                // after the synthetic one, do nothing.
                if (_scanDoneReciever != null) {
                    _scanDoneReciever.invoke(devicesNames);
                    _scanDoneReciever = null;
                    getCurrentActivity().unregisterReceiver(this);
                }
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Unnamed devices are skipped because the map and the reported list are keyed by
                // name.
                if (device != null && device.getName() != null) {

                    devices.put(device.getName(), device);
                }
            }
        }
    }

    private class NameScanBroadCastReciever extends BroadcastReceiver {
        Callback _nameFoundReciever = null;
        String _deviceName;

        private NameScanBroadCastReciever(String deviceName, Callback cb) {
            _nameFoundReciever = cb;
            _deviceName = deviceName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // nothing to do when discovery starts
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Reports false only when no matching name was found earlier, because a match
                // clears the callback.
                if (_nameFoundReciever != null) {
                    _nameFoundReciever.invoke(false);
                    _nameFoundReciever = null;
                    getCurrentActivity().unregisterReceiver(this);
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || device.getName() == null) {
                    return;
                }
                if (device.getName().equals(_deviceName)) {
                    // Only the matching device is stored here; other discovered devices are not
                    // added to the map.
                    devices.put(device.getName(), device);
                    _nameFoundReciever.invoke(true);
                    _nameFoundReciever = null;
                    getCurrentActivity().unregisterReceiver(this);
                }

            }
        }
    }

    @ReactMethod
    public void isDeviceConnected(String nameFilter, Callback cb)
    {
        if (proxy == null)
        {
            cb.invoke(false,"init failed");
            return;
        }
        // The filter is a substring test, e.g. "Buds" matches a connected "My Buds Pro", and an
        // empty filter matches any connected device that has a name.
        List<BluetoothDevice> list = proxy.getConnectedDevices();

        if(list.size() != 0){
            for (BluetoothDevice blueToothDevice : list)
            {
                if (blueToothDevice.getName() != null && blueToothDevice.getName().contains(nameFilter)) {
                    cb.invoke(true);
                    return;
                }
            }
        }
        cb.invoke(false);
    }



    @Override
    public String getName() {
        return "A2dpConnector";
    }


    private BluetoothProfile.ServiceListener mserviceListener
            = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The parameter hides the field, so the outer instance is named explicitly to store
            // the proxy.
            A2dpConnector.this.proxy = (BluetoothA2dp) proxy;
            if (initCallBackObject != null)
                initCallBackObject.invoke();
        }
        public void onServiceDisconnected(int profile) {

        }
    };

    @ReactMethod
    public void goToSettings(Callback cb) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // The callback reports true as soon as the screen is launched, whatever the user does
        // there.
        getCurrentActivity().startActivity(intent);
        cb.invoke(true);
    }

    private Promise mBluetoothPromise;
    @ReactMethod
    public void isBluetoothOn(Promise p) {
        boolean isOn = false;
        if (adapter!= null)
            isOn = adapter.isEnabled();

        // Resolves false when the device has no Bluetooth adapter.
        p.resolve(isOn);
    }


    /**
     * Turn on bluetooth directly on device
     */
    @ReactMethod
    public void turnOnBluetooth(Promise p) {
        // The result comes back through mActivityEventListener under this request code and
        // resolves the promise stored next; that resolution uses RESULT_OK, not the adapter state.
        getCurrentActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), TURN_ONN_BLUETOOTH_REQUEST);
        mBluetoothPromise = p;
    }

    /***
     * Return if location is on
     * @return true if the GPS or network location provider is enabled
     */
    boolean isLocationOn() {
        LocationManager lm = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider query is wrapped on its own, so a failure counts as that provider being
        // disabled without hiding the other one.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

       // True when either provider is on, e.g. GPS off and network on gives true.
       return gps_enabled || network_enabled;
    }

    @ReactMethod
    public void isLocationOnPromise(Promise p) {
        p.resolve(isLocationOn());
    }

    private Promise mLocationPromise;
    @ReactMethod
    public void goToLocationSettingsWithResult(Promise p) {
        // The settings screen's result code is not used; the promise is resolved from a fresh
        // provider check in onActivityResult.
        getCurrentActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),TURN_ONN_LOCATION_REQUEST);
        mLocationPromise = p;
    }




    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            Promise p = null;
            Boolean isOn = false;
            // Location is re-read from the providers, while Bluetooth uses the activity result;
            // request codes other than these two leave p null, so nothing is resolved.
            if (requestCode == TURN_ONN_LOCATION_REQUEST){
                p = mLocationPromise;
                isOn = isLocationOn();
            }

            if (requestCode == TURN_ONN_BLUETOOTH_REQUEST) {
                p = mBluetoothPromise;
                isOn = resultCode == Activity.RESULT_OK;
            }

            if (p != null)
                p.resolve(isOn);
        }
    };




}
