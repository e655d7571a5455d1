/*
 * Starts the app through Start.startApp and checks the first screen. The application class is
 * MyApp, the version label reads the version string plus "1.0" and Bluetooth is on. Exactly one
 * scan runs with the refresh spinner showing, and fine location permission is requested. A second
 * case builds the list screen directly and expects it to report missing BLE and finish.
 */
package com.calvatro.rallatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.calvatro.rallatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Start;

/** The app as the manifest joins it opens the list screen and starts scanning. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensListScreenAndScans() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        BleListActivity activity = (BleListActivity) Start.startApp();

        String version = ((TextView) activity.findViewById(R.id.text_version)).getText().toString();
        assertEquals(activity.getString(R.string.version) + "1.0", version);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting the permission restarts scanning: there is still exactly one callback, but not
        // the one registered before, so the old scan was stopped rather than left running
        // alongside.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().contains(scan));
    }

    @Test
    public void phoneWithoutBleToastsAndCloses() {
        // Built without Start.startApp, this environment reports no BLE, so the screen toasts
        // unsupport_BLE, finishes, and never switches Bluetooth on.
        BleListActivity activity = Robolectric.buildActivity(BleListActivity.class).setup().get();
        assertEquals(activity.getString(R.string.unsupport_BLE), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
