/*
 * Launches the app fresh for each test: it clears SongsCollection's saved instance, grants the
 * manifest's permissions, turns the adapter on, offers the speaker or no A2DP proxy, and builds
 * MainActivity through resume. Tests then fetch modules by their JavaScript names, add devices,
 * and send broadcasts that are handled before broadcast returns. songs installs a media provider
 * with fixed rows, and Calls records each callback or resolved promise for later checks.
 */
package com.belvedex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.quavoto.react.SongsCollection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app launched from its manifest on the device stand-ins (Robolectric's Bluetooth adapter,
 * the A2DP speaker, the media store), with its JavaScript side reaching the modules by name.
 */
class LaunchedApp {
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Made without a constructor; setProfileProxy below hands it out as the A2DP profile.
     */
    final BluetoothA2dp speaker = Shadow.newInstanceOf(BluetoothA2dp.class);
    /**
     * Holds every paired device so far, because setBondedDevices replaces the adapter's whole set
     * on each call.
     */
    final Set<BluetoothDevice> bonded = new HashSet<>();
    final MainActivity activity;

    LaunchedApp(boolean a2dpProxy) throws Exception {
        // Each test is a new start of the app's process, where the singleton is not made yet.
        java.lang.reflect.Field instance = SongsCollection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Installed with the permissions that its manifest asks for.
        Application application = RuntimeEnvironment.getApplication();
        // requestedPermissions are the ones the manifest lists, read back from the package info.
        shadowOf(application).grantPermissions(application.getPackageManager().getPackageInfo(
                application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(adapter).setEnabled(true);
        // With false, asking for the A2DP profile yields a null proxy.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dpProxy ? speaker : null);
        // setup runs create, start and resume, and ReactActivity's resume hands this activity to
        // the modules' context as the current one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    <T> T module(String name) {
        return (T) ((ReactApplication) activity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule(name);
    }

    BluetoothDevice device(String address, String name, boolean paired) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Only paired devices get a created bond and enter the adapter's bonded set.
        if (paired) {
            shadowOf(device).setCreatedBond(true);
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
        }
        return device;
    }

    void broadcast(String action, BluetoothDevice device, int bondState) {
        // Both extras go on every intent, so discoveryFinished passes a null device and state 0.
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
        // Idling the main looper runs the registered receivers now, so the module has reacted, and
        // any callback has fired, before this returns.
        shadowOf(getMainLooper()).idle();
    }

    void discoveryFinished() {
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
    }

    /** The media store's audio table: rows of _id, title, artist, _data, duration. */
    static MediaStore songs(Object[]... rows) {
        // Registered under the media authority, which the platform's MediaStore URIs use, so the
        // module's audio queries reach this provider.
        MediaStore store = Robolectric.setupContentProvider(MediaStore.class, "media");
        store.rows = Arrays.asList(rows);
        return store;
    }

    public static class MediaStore extends ContentProvider {
        List<Object[]> rows;
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and sort order are ignored, so every query returns the five
            // columns and all rows in the order given.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "artist", "_data", "duration"});
            rows.forEach(cursor::addRow);
            // Each cursor is kept so that tests can check the module closed it.
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A JavaScript callback or promise: what the module handed back, call by call. */
    static class Calls implements Callback, Promise {
        final List<List<Object>> calls = new ArrayList<>();
        /**
         * Released by the first call only; later calls leave it at zero.
         */
        private final CountDownLatch first = new CountDownLatch(1);

        @Override
        public synchronized void invoke(Object... args) {
            calls.add(Arrays.asList(args));
            first.countDown();
        }

        @Override
        public void resolve(Object value) {
            // A resolved promise is stored like a callback call with one argument.
            invoke(value);
        }

        /** The first call's arguments, waited for when the module answers on another thread. */
        List<Object> await() throws InterruptedException {
            // Waits at most ten seconds, then fails the test instead of hanging.
            if (!first.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("no call back");
            }
            return calls.get(0);
        }
    }
}
