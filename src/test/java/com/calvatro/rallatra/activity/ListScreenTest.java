/*
 * Exercises the scan list: which advertisements become rows, how a repeated address updates its
 * row, how refresh and the 10 s scan timeout restart scanning, and how the name filter narrows the
 * rows. rows() renders every adapter row as a "name|signal" line. scans() snapshots the registered
 * scan callbacks, so a new scan shows up as a callback missing from an earlier snapshot.
 */
package com.calvatro.rallatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvatro.rallatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import standin.BatteryPack;
import standin.Start;

/** The list screen finds batteries, refreshes, times its scan out and filters by name. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    @Test
    public void listsBatteriesWithTheServiceAndUpdatesByAddress() throws Exception {
        BatteryPack pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);
        BatteryPack other = new BatteryPack("AA:BB:CC:DD:EE:02", "LAMP", -40);
        // LAMP advertises without the battery service, so it must not become a row even though its
        // signal is stronger.
        other.batteryService = false;
        BleListActivity list = (BleListActivity) Start.startApp();
        pack.advertise();
        other.advertise();
        Start.idle();
        // A row reads "Name:" plus the name, then the signal label plus the RSSI and "dB".
        assertEquals("Name:PACK-A|" + list.getString(R.string.signal) + "-60dB", rows(list));

        // Same address with a new RSSI: the existing row is updated in place, and there is still
        // only one row.
        pack.rssi = -45;
        pack.advertise();
        Start.idle();
        assertEquals("Name:PACK-A|" + list.getString(R.string.signal) + "-45dB", rows(list));
    }

    @Test
    public void refreshScansAgainAndClearsOnFirstNewResult() throws Exception {
        BatteryPack a = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);
        BatteryPack b = new BatteryPack("AA:BB:CC:DD:EE:02", "PACK-B", -70);
        BleListActivity list = (BleListActivity) Start.startApp();
        a.advertise();
        Start.idle();
        Set<ScanCallback> before = scans();
        list.onRefresh();
        Start.idle();
        // containsAll being false means at least one registered callback is new, so refresh
        // started a fresh scan.
        assertFalse(before.containsAll(scans()));
        // The old row survives the refresh until a result arrives; the first new result clears it,
        // leaving only PACK-B.
        assertEquals(1, list(list).getAdapter().getCount());
        b.advertise();
        Start.idle();
        assertEquals("Name:PACK-B|" + list.getString(R.string.signal) + "-70dB", rows(list));
    }

    @Test
    public void scanTimeoutWithNothingFoundScansAgain() throws Exception {
        Start.startApp();
        Set<ScanCallback> before = scans();
        // Ten seconds with no result: the timeout registers a new scan callback rather than
        // stopping.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(before.containsAll(scans()));
    }

    @Test
    public void scanTimeoutStopsOnceSomethingWasFound() throws Exception {
        BleListActivity list = (BleListActivity) Start.startApp();
        new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60).advertise();
        // Once something has been found, the timeout stops scanning and ends the refresh spinner
        // instead of scanning again.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(scans().isEmpty());
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void nameFilterKeepsMatchingRowsIgnoringCase() throws Exception {
        BleListActivity list = (BleListActivity) Start.startApp();
        new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60).advertise();
        new BatteryPack("AA:BB:CC:DD:EE:02", "Cart", -60).advertise();
        new BatteryPack("AA:BB:CC:DD:EE:03", "backpack", -60).advertise();
        Start.idle();
        ((EditText) list.findViewById(R.id.edit_filter)).setText("Pack");
        Start.idle();
        String signal = "|" + list.getString(R.string.signal) + "-60dB";
        assertEquals("Name:PACK-A" + signal + "\nName:backpack" + signal, rows(list));
    }

    /** The rows as the list shows them: name|signal, one line a row. */
    private static String rows(BleListActivity activity) {
        ListView listView = list(activity);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = listView.getAdapter().getView(i, null, listView);
            out.append(i > 0 ? "\n" : "")
                    .append(((TextView) row.findViewById(R.id.text_name)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.text_mac)).getText());
        }
        return out.toString();
    }

    private static ListView list(BleListActivity activity) {
        return activity.findViewById(R.id.list_ble);
    }

    private static Set<ScanCallback> scans() {
        // Copied into a HashSet so a snapshot does not change when the scanner's callbacks do.
        return new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }
}
