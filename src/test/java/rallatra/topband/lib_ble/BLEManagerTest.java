package rallatra.topband.lib_ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rallatra.topband.lib_ble.constant.Constant;
import standin.BatteryPack;
import standin.Start;

/** The lib_ble classes as callers use them, against the stand-in battery. */
@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {
    private static final UUID SERVICE = Constant.UUID_SERVICE;
    private final List<String> events = new ArrayList<>();
    private final BatteryPack pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);

    private BLEManager connect() throws Exception {
        Start.startApp();
        BLEManager ble = BLEManager.getInstance();
        ble.setBleConnectStatuesCallback(new BLECallback() {
            public void onServicesDiscovered(int s) { events.add("services " + s); }
            public void onConnectedChanged(int s) { events.add("connected " + s); }
            public void onRead(byte[] d) { }
            public void onWrite(String d, int s) { events.add(d + " " + s); }
            public void onNotification(byte[] d) { }
        });
        assertTrue(ble.connect(true, pack.device));
        Start.idle();
        return ble;
    }

    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(50);
            Start.idle();
        }
        assertTrue(events.toString(), events.contains(event));
    }

    private static String hexOf(String order) {
        return BaseUtil.bytes2HexString(order.getBytes());
    }

    @Test
    public void bluetoothOnOffEnabled() throws Exception {
        Start.startApp();
        BLEManager ble = BLEManager.getInstance();
        assertTrue(ble.isEnabledBluetooth());
        assertFalse(ble.enabledBluetooth());
        assertTrue(ble.disableBluetooth());
        assertFalse(ble.isEnabledBluetooth());
        assertFalse(ble.disableBluetooth());
        assertTrue(ble.enabledBluetooth());
        assertTrue(ble.isEnabledBluetooth());
    }

    @Test
    public void scanFilteredByServiceUuids() throws Exception {
        Start.startApp();
        List<BluetoothDevice> found = new ArrayList<>();
        BleScanResCallback cb = (device, rssi, record) -> found.add(device);
        Runnable timeout = () -> { };
        BLEManager ble = BLEManager.getInstance();
        assertTrue(ble.startScan(new UUID[]{SERVICE}, cb, 10, null, timeout));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(pack.device, -60, pack.scanRecord());
        assertEquals(pack.device, found.get(0));
        assertFalse(ble.startScan(null, cb, 10, null, timeout));
        assertFalse(ble.startScan(new UUID[0], cb, 10, null, timeout));

        // Filtered and unfiltered starts in either order: one stopScan leaves nothing registered.
        assertTrue(ble.startScan(new UUID[]{SERVICE}, cb, 10, null, timeout));
        assertTrue(ble.startScan(cb, 10, null, timeout));
        assertTrue(ble.startScan(new UUID[]{SERVICE}, cb, 10, null, timeout));
        ble.stopScan(timeout);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(ble.startScan(cb, 10, null, timeout));
        ble.stopScan(timeout);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void writeHexAndTextWithRetries() throws Exception {
        BLEManager ble = connect();
        String hex = BaseUtil.bytes2HexString2("NEW-1".getBytes()) + "05";
        ble.writeCharacteristic(hex, SERVICE, Constant.UUID_RENAME,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, true);
        await(hexOf("NEW-1\u0005") + " 7"); // the written bytes
        assertEquals("NEW-1", pack.name);
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                ble.getGattCharacteristic(SERVICE, Constant.UUID_RENAME).getWriteType());

        ble.writeCharacteristic("AB\u0002", SERVICE, Constant.UUID_RENAME, false);
        await(hexOf("AB\u0002") + " 7");
        assertEquals("AB", pack.name);

        // Every try fails: after the retries the result is 8 (both write forms).
        shadowOf(ble.getGatt()).setWriteCharacteristicResult(1);
        ble.writeCharacteristic("0102", SERVICE, Constant.UUID_RENAME,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, true);
        await(hexOf("\u0001\u0002") + " 8");
        ble.writeCharacteristic("xy", SERVICE, Constant.UUID_RENAME, false);
        await(hexOf("xy") + " 8");
    }

    @Test
    public void readReconnectAndConnectionState() throws Exception {
        BLEManager ble = connect();
        assertEquals(1, ble.getConnectionState());
        assertTrue(ble.readCharacteristic(SERVICE, Constant.UUID_NOTIFY));
        assertFalse(ble.reconnect(true)); // only from the disconnected state

        pack.dropLink();
        Start.idle();
        assertEquals("connected 2", events.get(events.size() - 1));
        assertEquals(2, ble.getConnectionState());
        BluetoothGatt dropped = ble.getGatt();
        assertTrue(ble.reconnect(true));
        assertTrue(shadowOf(dropped).isClosed());
        Start.idle();
        assertEquals("connected 1", events.get(events.size() - 1));
        assertEquals(1, ble.getConnectionState());

        ble.exit();
        BLEManager fresh = BLEManager.getInstance();
        assertFalse(fresh.readCharacteristic(SERVICE, Constant.UUID_NOTIFY));
        assertFalse(fresh.reconnect(true));
        assertEquals(2, fresh.getConnectionState());
    }

    @Test
    public void parseAdvertisement() {
        ParsedAd ad = BLEManager.parseData(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF,
                5, 0x09, 'P', 'A', 'C', 'K', 4, (byte) 0xFF, 0x4C, 0x00, 0x77});
        assertEquals(6, ad.flags);
        assertEquals(SERVICE, ad.uuids);
        assertEquals("PACK", ad.localName);
        assertEquals(0x004C, ad.manufacturer);

        ad = BLEManager.parseData(new byte[]{5, 0x05, 0x78, 0x56, 0x34, 0x12});
        assertEquals(UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"), ad.uuids);

        UUID u = UUID.randomUUID();
        ByteBuffer b = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 17).put((byte) 0x07).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        assertEquals(u, BLEManager.parseData(b.array()).uuids);

        // The third record claims 9 bytes where 3 remain: parsing stops, the earlier fields stay.
        ad = BLEManager.parseData(new byte[]{2, 0x01, 0x05, 3, 0x09, 'A', 'B', 9, 0x03, (byte) 0xE0, (byte) 0xFF, 0});
        assertEquals(5, ad.flags);
        assertEquals("AB", ad.localName);
        assertNull(ad.uuids);
    }
}
