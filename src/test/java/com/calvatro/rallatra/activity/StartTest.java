package com.calvatro.rallatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.calvatro.rallatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J1: the app as the manifest joins it opens the list screen and starts scanning. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensListScreenAndScans() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        Intent launch = pm.getLaunchIntentForPackage("com.calvatro.rallatra");
        assertEquals(BleListActivity.class.getName(), launch.getComponent().getClassName());

        BleListActivity activity = Robolectric.buildActivity(BleListActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String version = ((TextView) activity.findViewById(R.id.text_version)).getText().toString();
        assertEquals(activity.getString(R.string.version) + "1.0", version);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void phoneWithoutBleToastsAndCloses() {
        BleListActivity activity = Robolectric.buildActivity(BleListActivity.class).setup().get();
        assertEquals(activity.getString(R.string.unsupport_BLE), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
