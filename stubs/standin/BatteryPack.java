/*
 * Stand-in for the battery pack, a BLE device that is not here. It lives on Robolectric's Bluetooth
 * shadows: it advertises to the app's running scans, answers connectGatt with the battery service,
 * streams its readings as release-build frames in notifications of at most 20 bytes, and takes a
 * new name through the rename characteristic.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import rallatra.topband.lib_ble.constant.Constant;

public class BatteryPack {
    /** Head and end bytes of a release-build frame. */
    public static final int HEAD = 0x92;
    public static final int END = 0x0C;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int OTHER_SERVICE = 0x180A;

    public final String address;
    public String name;
    public int rssi;
    /** False for a device that does not advertise the battery service. */
    public boolean batteryService = true;
    /** False for a battery that never answers a connect. */
    public boolean answers = true;
    public int voltage, current, capacity, cycles, soc, temperature, status, afeStatus;
    /** Cell voltages in mV; 0 for a cell that is not there. */
    public int[] cells = new int[16];

    public final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notify;

    public BatteryPack(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::answerConnect);
    }

    /** One line of a readings file: address,name,rssi,service,voltage,current,capacity,cycles,soc,temperature,status,afe,cells. */
    public static BatteryPack parse(String line) {
        String[] f = line.split(",");
        BatteryPack pack = new BatteryPack(f[0].trim(), f[1].trim(), Integer.parseInt(f[2].trim()));
        pack.batteryService = Boolean.parseBoolean(f[3].trim());
        int[] v = new int[8];
        for (int i = 0; i < 8; i++) {
            v[i] = Integer.parseInt(f[4 + i].trim());
        }
        pack.voltage = v[0];
        pack.current = v[1];
        pack.capacity = v[2];
        pack.cycles = v[3];
        pack.soc = v[4];
        pack.temperature = v[5];
        pack.status = v[6];
        pack.afeStatus = v[7];
        String[] cells = f.length > 12 ? f[12].trim().split("\\s+") : new String[0];
        for (int i = 0; i < cells.length && i < 16; i++) {
            pack.cells[i] = Integer.parseInt(cells[i]);
        }
        return pack;
    }

    /** The advertisement: flags, a 16-bit service UUID list and the complete local name. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        int uuid = batteryService ? (int) (Constant.UUID_SERVICE.getMostSignificantBits() >>> 32) & 0xFFFF : OTHER_SERVICE;
        out.write(3);
        out.write(0x03);
        out.write(uuid & 0xFF);
        out.write(uuid >> 8);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** Sends one advertisement to every scan the app is running. */
    public void advertise() throws Exception {
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                .invoke(null, (Object) scanRecord());
        ScanResult result = new ScanResult(device, record, rssi, 0L);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void answerConnect(BluetoothGatt gatt) {
        if (!answers) {
            return;
        }
        this.gatt = gatt;
        appCallback = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(Constant.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(Constant.UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rename = new BluetoothGattCharacteristic(Constant.UUID_RENAME,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(rename);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                appCallback.onCharacteristicRead(g, ch, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                if (Constant.UUID_RENAME.equals(ch.getUuid())) {
                    rename(ch.getValue());
                }
                appCallback.onCharacteristicWrite(g, ch, status);
            }
        });
        shadowOf(gatt).notifyConnection(address);
    }

    /** The written name's bytes are followed by one byte holding their count. */
    private void rename(byte[] value) {
        int count = value[value.length - 1];
        name = new String(value, 0, count, StandardCharsets.UTF_8);
        shadowOf(device).setName(name);
    }

    /** Drops the link from the battery's side. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** The readings as one 121-byte frame: head, ASCII hex of 54 little-endian bytes, checksum, padding, end. */
    public byte[] frame() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        little(data, voltage, 4);
        little(data, current, 4);
        little(data, capacity, 4);
        little(data, cycles, 2);
        little(data, soc, 2);
        little(data, temperature, 2);
        little(data, status, 1);
        little(data, 0, 1);
        little(data, afeStatus, 1);
        little(data, 0, 1);
        for (int cell : cells) {
            little(data, cell, 2);
        }
        int sum = 0;
        StringBuilder hex = new StringBuilder();
        for (byte b : data.toByteArray()) {
            sum += b & 0xFF;
            hex.append(String.format("%02X", b & 0xFF));
        }
        hex.append(String.format("%04X", sum & 0xFFFF)).append("0000000");
        byte[] frame = new byte[hex.length() + 2];
        frame[0] = (byte) HEAD;
        System.arraycopy(hex.toString().getBytes(StandardCharsets.US_ASCII), 0, frame, 1, hex.length());
        frame[frame.length - 1] = (byte) END;
        return frame;
    }

    private static void little(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** Sends the current readings as one frame. */
    public void sendFrame() {
        send(frame());
    }

    /** Sends bytes as notifications of at most 20 bytes. */
    public void send(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            appCallback.onCharacteristicChanged(gatt, notify);
        }
    }
}
