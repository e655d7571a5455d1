/*
 * Receives each scan result BLEManager forwards: device, RSSI and raw advertisement bytes.
 */
package rallatra.topband.lib_ble;

import android.bluetooth.BluetoothDevice;

/**
 * description: 搜索结果回调
 */
public interface BleScanResCallback {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
