/*
 * Checks the connection path that starts with a tap on the first list row. However many taps
 * arrive before the looper runs, there is one loading dialog; notifications are switched on, and
 * MainActivity opens with the battery. The test also covers the ways back to an empty list and a
 * fresh scan: a dropped link or a connect unanswered for 30 s. Helpers read scan state from the LE
 * scanner's shadow and the GATT from BLEManager.getInstance().
 */
package com.calvatro.rallatra.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.widget.ListView;

import com.calvatro.rallatra.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import rallatra.topband.lib_ble.BLEManager;
import rallatra.topband.lib_ble.constant.Constant;
import rallatra.topband.lib_ble.entity.BatteryEntity;
import standin.BatteryPack;
import standin.Start;

/** Connecting and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Every test uses this one address, so the entity handed to MainActivity can be matched to the
     * tapped row.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    @Test
    public void tapConnectsOnceAndOpensTheBatteryScreen() throws Exception {
        BleListActivity list = listWithPack(new BatteryPack(ADDRESS, "PACK-A", -60));
        // Two taps before any looper work; the dialog count below shows the second tap opens no
        // second loading dialog.
        tap(list);
        tap(list);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Start.idle();

        assertFalse(loading.isShowing());
        // Exactly one dialog has ever been shown, the loading one, so the second tap was ignored.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowToast.showedToast(list.getString(R.string.Ble_connected)));
        assertTrue(ShadowToast.showedToast(list.getString(R.string.services_discovered)));
        // Only the connected and services-discovered toasts appear; any failure toast would make
        // the count three.
        assertEquals(2, ShadowToast.shownToastCount());
        // The notify characteristic's first descriptor must hold ENABLE_NOTIFICATION_VALUE,
        // showing notifications were enabled on the device side.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt().getService(Constant.UUID_SERVICE)
                .getCharacteristic(Constant.UUID_NOTIFY).getDescriptors().get(0).getValue());
        // MainActivity receives the BatteryEntity under MainActivity.DATA, and its device address
        // must be the tapped pack's.
        BatteryEntity entity = startedMain(list).getParcelableExtra(MainActivity.DATA);
        assertEquals(ADDRESS, entity.getBluetoothDevice().getAddress());
    }

    @Test
    public void notificationThatCannotBeTurnedOnIsToasted() throws Exception {
        BleListActivity list = listWithPack(new BatteryPack(ADDRESS, "PACK-A", -60));
        tap(list);
        // The notify characteristic is made to refuse notifications after the tap but before the
        // looper runs the connection, so the enable step fails.
        shadowOf(gatt()).disallowCharacteristicNotification(
                gatt().getService(Constant.UUID_SERVICE).getCharacteristic(Constant.UUID_NOTIFY));
        Start.idle();
        assertTrue(ShadowToast.showedToast(list.getString(R.string.open_notification_failure)));
        // No MainActivity is started when notifications cannot be enabled.
        assertNull(startedMain(list));
    }

    @Test
    public void droppedLinkClearsListAndScansAgain() throws Exception {
        BatteryPack pack = new BatteryPack(ADDRESS, "PACK-A", -60);
        BleListActivity list = listWithPack(pack);
        Start.tapRow(list, 0);
        // While a connection is under way, no scan callback is registered.
        assertEquals(0, scans());
        // The link is ended from the battery's side after a successful connect; the app must
        // toast, empty the list and start one new scan.
        pack.dropLink();
        Start.idle();
        assertTrue(ShadowToast.showedToast(list.getString(R.string.Ble_disconnected)));
        assertListClearedAndScanning(list);
    }

    @Test
    public void unansweredConnectIsGivenUpAfter30s() throws Exception {
        BatteryPack pack = new BatteryPack(ADDRESS, "PACK-A", -60);
        pack.answers = false;
        BleListActivity list = listWithPack(pack);
        Start.tapRow(list, 0);
        // The connect is never answered. At 29 s the loading dialog still shows and no scan runs;
        // the last second crosses the 30 s limit, which closes the dialog, empties the list and
        // restarts scanning.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, scans());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertListClearedAndScanning(list);
    }

    @Test
    public void backOnBatteryScreenDisconnectsAndClosesIt() throws Exception {
        MainActivity main = (MainActivity) Start.openBattery(new BatteryPack(ADDRESS, "PACK-A", -60));
        // Back on the battery screen must leave MainActivity finishing once queued work has run.
        main.onBackPressed();
        Start.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingTheListScreenStopsScanAndEndsTheManager() throws Exception {
        BleListActivity list = (BleListActivity) Start.startApp();
        BLEManager manager = BLEManager.getInstance();
        // Refresh first so that a scan is running when the screen goes away.
        list.onRefresh();
        list.finish();
        // finish only marks the activity; onDestroy is invoked explicitly so its cleanup runs
        // inside the test.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        assertEquals(0, scans());
        // After destruction, getInstance must build a new BLEManager, so the old one is no longer
        // the shared instance.
        assertNotSame(manager, BLEManager.getInstance());
    }

    /**
     * Starts the app, lets the pack advertise and runs queued work, so the pack becomes the list's
     * first row.
     */
    private static BleListActivity listWithPack(BatteryPack pack) throws Exception {
        BleListActivity list = (BleListActivity) Start.startApp();
        pack.advertise();
        Start.idle();
        return list;
    }

    /** A tap on the first row, with nothing of the main looper run yet. */
    private static void tap(BleListActivity list) {
        shadowOf((ListView) list.findViewById(R.id.list_ble)).performItemClick(0);
    }

    /**
     * Exactly one scan callback: a restart that left the old scan registered would count two.
     */
    private static void assertListClearedAndScanning(BleListActivity list) {
        assertEquals(0, ((ListView) list.findViewById(R.id.list_ble)).getAdapter().getCount());
        assertEquals(1, scans());
    }

    /** The started MainActivity intent, passing over the permission request. */
    private static Intent startedMain(BleListActivity list) {
        // Each read removes an intent from the recorded queue, so a second call in the same test
        // returns null.
        for (Intent i; (i = shadowOf(list).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static BluetoothGatt gatt() {
        return BLEManager.getInstance().getGatt();
    }

    /**
     * Counts the scan callbacks currently registered with the LE scanner: 0 means not scanning, 1
     * means one active scan.
     */
    private static int scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }
}
