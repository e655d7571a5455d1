/*
 * Declares a single callback that receives incoming data as one string.
 */
package rallatra.topband.lib_ble;

public interface ReceiveDataCallback {
    void onReceive(String data);
}
