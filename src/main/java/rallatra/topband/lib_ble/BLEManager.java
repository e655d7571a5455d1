/*
 * Wraps a single Android BLE link behind a lazily created shared instance, covering Bluetooth on
 * and off, scanning, connecting to one device, reads, notifications, queued writes and decoding of
 * advertisement records. GATT events and the connection timeout are turned into Messages and
 * delivered by handler to the one registered BLECallback. Writes run on a single-thread executor
 * that retries and reports back through the same handler. gatt, bluetoothDevice and connectStatus
 * are shared by callers, the GATT callback and the sender tasks. Reads and notification setup need
 * a gatt from connect, and sends also need connectStatus 1, which is set once service discovery
 * has started.
 */
package rallatra.topband.lib_ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEManager {
    /**
     * Held until exit sets it to null.
     */
    private static BLEManager bleManager;
    public static BLEManager getInstance() {
        if (bleManager == null) {
            bleManager = new BLEManager();
        }
        return bleManager;
    }

    /**
     * Message what codes that handleMessage maps to BLECallback methods; arg1 carries 1 or 2 for
     * connection state, 3 or 4 for service discovery success or failure, and 7 or 8 for write
     * success or failure.
     */
    private final int onServicesDiscovered = 1;
    private final int onConnectedChanged = 2;
    private final int onRead = 3;
    private final int onWrite = 4;
    private final int onNotification = 5;
    private final int onScan = 6;
    private BluetoothGatt gatt;
    private BLECallback bleConnectStatuesCallback;
    private int connectStatus = 2;//0 正在连接，1连接成功，2，连接失败
    /**发送重试次数**/
    private int resendCount = 3;

    /**
     * Runs SendRunable and SendRunable2 one at a time in submission order, so writes never overlap
     * and each waits out the previous one's retries and pauses.
     */
    private ExecutorService threadExecutor = Executors.newSingleThreadExecutor();

    /**
     * 设置重试次数
     */
    public void setResendCount(int resendCount){
        this.resendCount = resendCount;
    }
    /**
     * Set only by exit; while true, a disconnect event also closes and clears gatt.
     */
    private boolean isExit = false;

    /**
     * Posts only the connection timeout; removing it in onConnectionStateChange depends on this
     * same Handler and Runnable being used.
     */
    private Handler mHandler = new Handler();
    /**
     * Fires 30 s after connect if no connection state change arrived: drops the link and reports
     * connected-changed with status 2.
     */
    private Runnable mConnTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            disConnect();
            connectStatus = 2;
            Message message = handler.obtainMessage(onConnectedChanged);
            message.arg1 = connectStatus;
            handler.sendMessage(message);
        }
    };

    public void setBleConnectStatuesCallback(BLECallback bleConnectStatuesCallback) {
        this.bleConnectStatuesCallback = bleConnectStatuesCallback;
    }

    /**
     * Set to true by the scan callbacks once any result has been forwarded; nothing in this class
     * clears it.
     */
    public boolean scanResult = false;


    /**
     * A radio that is still turning on counts as enabled, so callers can go ahead before it
     * reaches STATE_ON; a device without an adapter gives false.
     */
    public boolean isEnabledBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) BleApplication.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                return true;
            } else {
                return bluetoothAdapter.isEnabled();
            }
        }
        return false;
    }


    /**
     * Asks for enabling only from STATE_OFF or STATE_TURNING_OFF and returns whether the request
     * was accepted; when already on or turning on, or with no adapter, nothing is requested and
     * false is returned.
     */
    public boolean enabledBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) BleApplication.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)) {
            return bluetoothAdapter.enable();
        }
        return false;
    }

    /**
     * Counterpart of enabledBluetooth: asks for disabling only from STATE_ON or STATE_TURNING_ON,
     * otherwise returns false without a request.
     */
    public boolean disableBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) BleApplication.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)) {
            return bluetoothAdapter.disable();
        }
        return false;
    }

    /**
     * Legacy scan limited to devices advertising the given service UUIDs; false is returned when
     * the array is null or empty, there is no adapter, or classic discovery is running. Starting
     * drops any current link, arms the caller's timeout runnable and stops the scan held from
     * before.
     */
    public boolean startScan(UUID[] serviceUuids, final BleScanResCallback callback, int scanTime, ScanCancleCallback scanTimeoutCallback, Runnable runnable) {
        BluetoothManager bluetoothManager = (BluetoothManager) BleApplication.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && serviceUuids != null && serviceUuids.length > 0 && !bluetoothAdapter.isDiscovering()) {
            disConnect();
            this.scanTimeoutCallback=scanTimeoutCallback;
            // scanTime is in seconds: a value of 10 posts runnable to run after 10000 ms. stopScan
            // must receive the same Runnable instance to cancel it.
            handler.postDelayed(runnable, scanTime * 1000);
            stopHeldScan(bluetoothAdapter);
            BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Results are forwarded only while a scan callback is held in the field.
                    if (BLEManager.this.leScanCallback != null) {
                        callback.onLeScan(device, rssi, scanRecord);
                    }
                }
            };
            this.leScanCallback = leScanCallback;
            return bluetoothAdapter.startLeScan(serviceUuids, leScanCallback);
        }
        return false;
    }
    /**
     * Holds either a BluetoothAdapter.LeScanCallback or a ScanCallback, whichever the latest
     * startScan registered.
     */
    private Object leScanCallback;
    /**
     * Notified by stopScan when the caller ends a scan.
     */
    private ScanCancleCallback scanTimeoutCallback;
    /**
     * Scans for all nearby advertisers with no filter. Same preconditions and setup as the UUID
     * variant, but it picks the scan API by platform level and first removes an earlier posting of
     * runnable, so repeated starts keep one pending timeout.
     */
    public boolean startScan(final BleScanResCallback callback, int scanTime, ScanCancleCallback scanTimeoutCallback,Runnable runnable) {
        BluetoothManager bluetoothManager = (BluetoothManager) BleApplication.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null &&  !bluetoothAdapter.isDiscovering()) {
            disConnect();
            this.scanTimeoutCallback=scanTimeoutCallback;
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, scanTime * 1000);
            // The scan of an earlier start, of either kind, is stopped, as only the newest one is
            // kept for stopScan.
            stopHeldScan(bluetoothAdapter);
            // Below API 21 only the BluetoothAdapter scan exists; from API 21 the
            // BluetoothLeScanner is used.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.i("test","add=22="+device.getName());
                        if (callback != null) {
                            scanResult = true;
                            callback.onLeScan(device, rssi, scanRecord);

                        }
                    }
                };
                // Kept as Object so stopHeldScan can cast it to whichever callback type was started.
                this.leScanCallback = leScanCallback;
                return bluetoothAdapter.startLeScan(leScanCallback);
            }else {
                // getBluetoothLeScanner gives null while Bluetooth is off; then false is returned
                // after the disconnect and timeout posting above have already happened.
                BluetoothLeScanner bluetoothLeScanner=bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner!=null){
                    ScanCallback scanCallback=new ScanCallback() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            Log.i("test","add=11="+result.getDevice().getName());
                            if (callback != null) {
                                scanResult = true;
                                // The raw advertisement bytes reach the caller in the same form as
                                // the legacy scanRecord, so either path's bytes can be passed to
                                // parseData.
                                callback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                            }
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            // Scan failures are only logged; no callback reports them.
                            Log.i("BLEManager", "onScanFailed: errorCode==" + errorCode);
                        }
                    };
                    this.leScanCallback=scanCallback;
                    // An empty filter list matches every advertiser, and low latency mode gives
                    // the quickest discovery at higher power. startScan returns nothing, so true
                    // means only that the request was issued.
                    bluetoothLeScanner.startScan(new ArrayList<ScanFilter>(),
                            new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                    .build(),
                            scanCallback);
                    return  true;
                }
            }
        }
        return false;
    }


    /**
     * Cancels the pending timeout, notifies the cancel callback, then stops the scan with the
     * stored callback, cast to the kind of scan that was started last.
     */
    public void stopScan(Runnable runnable) {
        BluetoothManager bluetoothManager = (BluetoothManager) BleApplication.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        handler.removeCallbacks(runnable);
        if (scanTimeoutCallback!=null){
            scanTimeoutCallback.scanCancle();
        }
        if (bluetoothAdapter != null) {
            stopHeldScan(bluetoothAdapter);
        }
    }

    /**
     * Stops whichever kind of scan leScanCallback holds; with nothing held it does nothing.
     */
    private void stopHeldScan(BluetoothAdapter bluetoothAdapter) {
        if (leScanCallback instanceof BluetoothAdapter.LeScanCallback) {
            bluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) leScanCallback);
        } else if (leScanCallback != null) {
            BluetoothLeScanner bluetoothLeScanner=bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner!=null){
                bluetoothLeScanner.stopScan((ScanCallback) leScanCallback);
            }
        }
    }

    /**
     * 蓝牙连接监听
     */
    private BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.i("BLE", bluetoothDevice.getName() + "==BLE onConnectionStateChange==" + newState);
            // Any state change ends the pending connection timeout, whether the link came up or
            // dropped.
            mHandler.removeCallbacks(mConnTimeOutRunnable);

            BLEManager.this.gatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected link is reported as status 1 only once discovery has started; if
                // discovery cannot start, the link is dropped and discovery failure (4) is
                // reported, with no connected-changed message.
                if (!gatt.discoverServices()) {
                    disConnect();
                    Message message = handler.obtainMessage(onServicesDiscovered);
                    message.arg1 = 4;
                    handler.sendMessage(message);
                } else {
                    connectStatus = 1;
                    Message message = handler.obtainMessage(onConnectedChanged);
                    message.arg1 = 1;
                    handler.sendMessage(message);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectStatus = 2;
                Message message = handler.obtainMessage(onConnectedChanged);
                message.arg1 = 2;
                handler.sendMessage(message);
                // Only after exit is the handle closed and cleared here; otherwise it stays so
                // connect or reconnect can close it.
                if (BLEManager.this.gatt != null && isExit) {
                    BLEManager.this.gatt.close();
                    BLEManager.this.gatt = null;
                }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("BLE", bluetoothDevice.getName() + "==BLE onServicesDiscovered onConnectionStateChange==" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectStatus = 1;
                Message message = handler.obtainMessage(onServicesDiscovered);
                message.arg1 = 3;
                handler.sendMessage(message);
            } else {
                connectStatus = 2;
                // Only GATT_FAILURE drops the link; other non-success statuses leave it open while
                // still reporting failure (4) with connectStatus at 2.
                if (status == BluetoothGatt.GATT_FAILURE) {
                    disConnect();
                }
                Message message = handler.obtainMessage(onServicesDiscovered);
                message.arg1 = 4;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BLE", "onCharacteristicRead");
            // Failed or empty reads produce no onRead callback.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getValue().length > 0) {
                Message message = handler.obtainMessage(onRead);
                message.obj = characteristic.getValue();
                handler.sendMessage(message);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BLE", "onCharacteristicWrite== " + status);
            // Reports the stack's confirmation of a write, 7 for GATT_SUCCESS and 8 otherwise;
            // together with the message a sender task posts once the write is queued, one send can
            // yield two onWrite callbacks.
            Message message = handler.obtainMessage(onWrite);
            message.obj = characteristic.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                message.arg1 = 7;
            } else {
                message.arg1 = 8;
            }
            handler.sendMessage(message);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i("BLE", "onCharacteristicChanged");
            // Empty notifications are dropped; non-empty values go to onNotification.
            if (characteristic.getValue().length > 0) {
                Message message = handler.obtainMessage(onNotification);
                message.obj = characteristic.getValue();
                handler.sendMessage(message);
            }
        }
    };
    /**
     * Device of the last connect; reconnect reuses it and getConnectionState needs it set.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Returns whether a GATT handle was obtained, not whether the link is up; the outcome arrives
     * later through onConnectionStateChange or the 30 s timeout. A null device returns false with
     * no state change.
     */
    public boolean connect(boolean autoConnect, BluetoothDevice device) {
        if (device!=null){
            connectStatus=0;
            // Closing the previous handle releases its client registration before a new one is
            // opened.
            if (gatt!=null){
                gatt.close();
            }
            bluetoothDevice=device;
            // The timeout is posted before connectGatt so that even a very early state change can
            // remove it.
            mHandler.postDelayed(mConnTimeOutRunnable,30000);
            gatt=bluetoothDevice.connectGatt(BleApplication.context,autoConnect,callback);
            Log.i("BLE", device.getName() + "==BLE connect onConnectionStateChange==" +gatt);
            if (gatt!=null){
                return true;
            }
            Log.i("BLE","connect: gatt is null");
        }
        return false;
    }

    /**
     * 重连
     */
    public boolean reconnect(boolean autoConnect) {
        if (bluetoothDevice != null) {
            // Only retries from the failed state (2). The old handle is closed, as in connect. The
            // 500 ms pause gives the stack time to settle after disconnect. The new gatt arrives
            // through onConnectionStateChange and is not assigned here.
            if (connectStatus == 2) {
                disConnect();
                if (gatt != null) {
                    gatt.close();
                }
                connectStatus = 0;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                if (bluetoothDevice.connectGatt(BleApplication.context, autoConnect, callback) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the enable or disable value to every descriptor, then toggles local notification
     * delivery.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // With no handle or a null characteristic, false is returned and no descriptor is written.
        if (gatt != null && characteristic != null) {
            List<BluetoothGattDescriptor> gattCharacteristic = characteristic.getDescriptors();
            for (BluetoothGattDescriptor bluetoothGattDescriptor : gattCharacteristic) {
                bluetoothGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(bluetoothGattDescriptor);
            }
            // The result reflects only this local call, not whether any descriptor write
            // succeeded.
            return gatt.setCharacteristicNotification(characteristic, enable);
        }
        return false;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Null when there is no handle, the service is absent or the characteristic is absent;
     * services are present only after discovery has succeeded.
     */
    public BluetoothGattCharacteristic getGattCharacteristic(UUID serviceUuids, UUID characteristicUuid) {
        if (gatt != null && gatt.getService(serviceUuids) != null) {
            return gatt.getService(serviceUuids).getCharacteristic(characteristicUuid);
        }
        return null;
    }

    /**
     * Same lookup, but the write type set here stays on that characteristic object and applies to
     * later writes through it too.
     */
    public BluetoothGattCharacteristic getGattCharacteristic(UUID serviceUuids, UUID characteristicUuid, int writeType) {
        if (gatt != null && gatt.getService(serviceUuids) != null) {
            BluetoothGattCharacteristic bleGattCharacteristic = gatt.getService(serviceUuids).getCharacteristic(characteristicUuid);
            if (bleGattCharacteristic != null) {
                bleGattCharacteristic.setWriteType(writeType);
            }
            return bleGattCharacteristic;
        }
        return null;
    }

    /**
     * The stored status is returned only while both a handle and a device exist; otherwise 2.
     */
    public int getConnectionState() {
        if (gatt != null&&bluetoothDevice!=null) {
            return connectStatus;
        }
        return 2;
    }


    /**
     * Queues a write that applies writeType and retries refused attempts without pausing; the
     * result arrives through onWrite. isHex chooses BaseUtil.getHexData(order) over
     * order.getBytes().
     */
    public void writeCharacteristic(final String order, final UUID serviceUuids, final UUID characteristicUuid, final int writeType, boolean isHex) {
        // disConnect shuts the executor down, so the first write after a disconnect builds a new
        // one; a shut down executor would reject the task.
        if (threadExecutor == null||threadExecutor.isShutdown()){
            threadExecutor = Executors.newSingleThreadExecutor();
        }
            threadExecutor.execute(new SendRunable(order, isHex, serviceUuids, characteristicUuid, writeType));
    }
    /**
     * Like the other overload, but keeps the characteristic's current write type and pauses 100 ms
     * after each refused attempt.
     */
    public void writeCharacteristic(final String order, final UUID serviceUuids, final UUID characteristicUuid, boolean isHex) {
        if (threadExecutor == null||threadExecutor.isShutdown()){
            threadExecutor = Executors.newSingleThreadExecutor();
        }
        threadExecutor.execute(new SendRunable2(order,serviceUuids,characteristicUuid,isHex));
    }
    /**
     * Sender task for the writeType overload; it reads gatt, connectStatus and resendCount as they
     * are when it runs, not when it was queued.
     */
    class SendRunable implements Runnable {
        private String order;
        private boolean isHex;
        private UUID serviceUuids;
        private UUID characteristicUuid;
        private int  writeType;

        public SendRunable(String order, boolean isHex, UUID serviceUuids, UUID characteristicUuid, int writeType){
            this.order=order;
            this.isHex=isHex;
            this.serviceUuids=serviceUuids;
            this.characteristicUuid=characteristicUuid;
            this.writeType=writeType;
        }
        @Override
        public void run() {
            // Sends only on a link with status 1; otherwise it disconnects and reports failure (8)
            // carrying the order's plain string bytes, not the isHex-converted value.
            if (gatt != null && connectStatus == 1) {
                BluetoothGattCharacteristic GattCharacteristic = BLEManager.getInstance().getGattCharacteristic(serviceUuids, characteristicUuid, writeType);
                if (GattCharacteristic != null) {
                    if (isHex) {
                        GattCharacteristic.setValue(BaseUtil.getHexData(order));
                    } else {
                        GattCharacteristic.setValue(order.getBytes());
                    }
                   int count =0;
                    // writeCharacteristic returning false means the request was not queued. With
                    // resendCount 3: false, false, true leaves count 2 and reports 7; three falses
                    // leave count 3 and report 8. With resendCount 0 no write is attempted and 8
                    // is reported.
                    while (count< resendCount && !gatt.writeCharacteristic(GattCharacteristic)) {
                        count++;
                    }
                    Message message = handler.obtainMessage(onWrite);
                    message.obj = GattCharacteristic.getValue();
                    if (count >= resendCount) {
                        message.arg1 = 8;
                    } else {
                        message.arg1 = 7;
                    }
                    handler.sendMessage(message);
                    // The pause spaces consecutive sends, since the single-thread executor starts
                    // the next task only after this one returns.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }

                } else {
                    // A characteristic that cannot be found, for example before discovery has
                    // finished, also drops the link.
                    disConnect();
                    Message message = handler.obtainMessage(onWrite);
                    message.obj = order.getBytes();
                    message.arg1 = 8;
                    handler.sendMessage(message);
                }
            } else {
                disConnect();
                Message message = handler.obtainMessage(onWrite);
                message.obj = order.getBytes();
                message.arg1 = 8;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Sender task for the overload without a write type; it differs from SendRunable only in the
     * lookup and in the wait after each refused attempt.
     */
    class SendRunable2 implements Runnable {
        private String order;
        private boolean isHex;
        private UUID serviceUuids;
        private UUID characteristicUuid;
        public SendRunable2(String order,  UUID serviceUuids, UUID characteristicUuid, boolean isHex){
            this.order=order;
            this.isHex=isHex;
            this.serviceUuids=serviceUuids;
            this.characteristicUuid=characteristicUuid;
        }
        @Override
        public void run() {
            if (gatt != null && connectStatus == 1) {
                BluetoothGattCharacteristic GattCharacteristic = BLEManager.getInstance().getGattCharacteristic(serviceUuids, characteristicUuid);
                if (GattCharacteristic != null) {
                    if (isHex) {
                        GattCharacteristic.setValue(BaseUtil.getHexData(order));
                    } else {
                        GattCharacteristic.setValue(order.getBytes());
                    }
                   int count =0;
                    while (count < resendCount && !gatt.writeCharacteristic(GattCharacteristic)) {
                        count++;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {

                        }
                    }
                    Message message = handler.obtainMessage(onWrite);
                    message.obj = GattCharacteristic.getValue();
                    if (count >= resendCount) {
                        message.arg1 = 8;
                    } else {
                        message.arg1 = 7;
                    }
                    handler.sendMessage(message);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }

                } else {
                    disConnect();
                    Message message = handler.obtainMessage(onWrite);
                    message.obj = order.getBytes();
                    message.arg1 = 8;
                    handler.sendMessage(message);
                }
            } else {
                disConnect();
                Message message = handler.obtainMessage(onWrite);
                message.obj = order.getBytes();
                message.arg1 = 8;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Built with the Looper of the thread that constructs the manager, so every BLECallback method
     * runs on that thread. Messages that arrive while no callback is registered are dropped.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case onServicesDiscovered:
                    if (bleConnectStatuesCallback != null) {
                        bleConnectStatuesCallback.onServicesDiscovered(msg.arg1);
                    }
                    break;
                case onConnectedChanged:
                    if (bleConnectStatuesCallback != null) {
                        bleConnectStatuesCallback.onConnectedChanged(msg.arg1);
                    }

                    break;
                case onRead:
                    if (bleConnectStatuesCallback != null) {
                        bleConnectStatuesCallback.onRead((byte[]) msg.obj);
                    }
                    break;
                case onWrite:
                    if (bleConnectStatuesCallback != null) {
                        // Write results are passed on as the output of BaseUtil.bytes2HexString on
                        // the written bytes, together with the 7 or 8 result code.
                        bleConnectStatuesCallback.onWrite(BaseUtil.bytes2HexString((byte[]) msg.obj),msg.arg1);
                    }
                    break;
                case onNotification:
                    if (bleConnectStatuesCallback != null) {
                        bleConnectStatuesCallback.onNotification((byte[])  msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Returns whether the stack accepted the read request; the value arrives later through
     * onCharacteristicRead and onRead.
     */
    public boolean readCharacteristic(UUID writeServiceUUID,UUID mNotifyCharacteristic) {
        if (gatt != null) {
            BluetoothGattCharacteristic mNotifyGattCharacteristic = getInstance().getGattCharacteristic(writeServiceUUID, mNotifyCharacteristic);
            if (mNotifyGattCharacteristic != null) {
                return gatt.readCharacteristic(mNotifyGattCharacteristic);
            }
        }
        return false;
    }

    /**
     * 断开连接
     */
    public void disConnect() {
        Log.i("BLE","conn disConnect");
        // shutdownNow discards queued writes, which then never report, and interrupts a running
        // one.
        threadExecutor.shutdownNow();
        if (gatt != null) {
            gatt.disconnect();
            // The status becomes 2 only when a handle exists; the handle is not closed here, so
            // connect or reconnect closes it later.
            connectStatus = 2;
        }
    }

    /**
     * 退出
     */
    public void exit() {
        // Marks exit so a disconnect event closes gatt, then disconnects and closes it here too,
        // since a link that already dropped sends no more events. Clearing the instance makes
        // getInstance build a new manager.
        isExit = true;
        // Cleared before disconnecting so the resulting state change reaches no listener.
        bleConnectStatuesCallback = null;
        disConnect();
        if (gatt != null) {
            gatt.close();
        }
        bleManager = null;
    }


    /**
     * Implemented by callers to learn that stopScan ended a scan; it is called before the scan is
     * actually stopped.
     */
    public interface ScanCancleCallback{
        void scanCancle();
    }



    /**
     * Walks advertisement structures laid out as length, type, data, where length counts the type
     * byte plus the data. Flags, service UUIDs, the local name and the manufacturer company id are
     * decoded; other types and unread bytes are skipped. Example: 02 01 06 gives length 2, type
     * 0x01, flags 0x06; 03 03 0F 18 gives type 0x03 and UUID 0000180f-0000-1000-8000-00805f9b34fb.
     */
    public static ParsedAd parseData(byte[] advertisedData) {
        ParsedAd parsedAd = new ParsedAd();
        // Advertisement fields are little-endian, so getShort on bytes 0F 18 yields 0x180F.
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // At least three bytes must remain for a length, a type and one data byte; zero padding at
        // the end stops the walk at its zero length.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0) break;
            // A structure longer than the bytes left ends parsing instead of reading past the
            // buffer.
            if (length > buffer.remaining()) break;

            byte type = buffer.get();
            length -= 1;
            switch (type) {
                case 0x01: // Flags
                    if (length >= 1) {
                        parsedAd.flags = buffer.get();
                        length--;
                    }
                    break;
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                case 0x14: // List of 16-bit Service Solicitation UUIDs
                    while (length >= 2) {
                        // Each UUID overwrites the previous one, so a list of several keeps only
                        // its last entry. %08x prints the short as unsigned 16 bits, so 0x180F
                        // becomes 0000180f in the base UUID pattern.
                        parsedAd.uuids = UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort()));
                        length -= 2;
                    }
                    break;
                case 0x04: // Partial list of 32 bit service UUIDs
                case 0x05: // Complete list of 32 bit service UUIDs
                    while (length >= 4) {
                        parsedAd.uuids = UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getInt()));
                        length -= 4;
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                case 0x15: // List of 128-bit Service Solicitation UUIDs
                    while (length >= 16) {
                        // A 128-bit UUID is sent least significant half first, so the first long
                        // read is the low half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        parsedAd.uuids = new UUID(msb, lsb);
                        length -= 16;
                    }
                    break;
                case 0x08: // Short local device name
                case 0x09: // Complete local device name
                    // Takes the rest of the structure as the name, decoded with the platform
                    // default charset and trimmed; zeroing length keeps the skip below from moving
                    // further.
                    byte sb[] = new byte[length];
                    buffer.get(sb, 0, length);
                    length = 0;
                    parsedAd.localName = (new String(sb)).trim();
                    break;
                case (byte) 0xFF: // Manufacturer Specific data
                    if (length >= 2) {
                        // Only the first two data bytes, the little-endian company identifier, are
                        // kept; the remaining manufacturer data is skipped below.
                        parsedAd.manufacturer = buffer.getShort();
                        length -= 2;
                    }
                    break;
                default: // skip
                    break;
            }
            // Skips bytes a case did not consume, such as unknown types or leftovers shorter than
            // one UUID.
            if (length > 0) {
                buffer.position(buffer.position() + length);
            }
        }
        return parsedAd;
    }


}
