package rallatra.topband.lib_ble;

/**
 * Results of the BLEManager connection, delivered on the main looper. Status codes: connection 1
 * connected, 2 disconnected; services 3 discovered, 4 failed; writes 7 success, 8 failure.
 */
public interface BLECallback {
    void onServicesDiscovered(int status);

    void onConnectedChanged(int status);

    void onRead(byte[] data);

    void onWrite(String data, int status);

    void onNotification(byte[] data);
}
