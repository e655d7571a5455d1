/*
 * Device-picker screen that scans for BLE batteries, lists them and connects to the one tapped.
 * Scan results arrive through callback, which drops any advertisement whose service UUIDs do not
 * include UUID_SERVICE and hands the rest to mHandler, so addDevice runs on the thread that
 * created the activity. onRefresh marks the list for clearing and starts a new scan; the first
 * result after that empties the old list, so entries vanish only once fresh ones arrive. A tap
 * stops scanning, connects and waits for onServicesDiscovered. When notifications are enabled it
 * opens MainActivity with the chosen BatteryEntity, while a disconnect clears the list and
 * rescans.
 */
package com.calvatro.rallatra.activity;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvatro.rallatra.R;
import com.calvatro.rallatra.adapter.BleListAdapter;

import java.util.ArrayList;
import java.util.List;

import rallatra.topband.lib_ble.BLEManager;
import rallatra.topband.lib_ble.BaseUtil;
import rallatra.topband.lib_ble.BleScanResCallback;
import rallatra.topband.lib_ble.ParsedAd;
import rallatra.topband.lib_ble.constant.Constant;
import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.utils.LogHelper;

public class BleListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private final int mDelayTime = 10;
    private TextView textVersion;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listBle;
    private Dialog dialogLoading;
    /**
     * Set by onRefresh and consumed by the first addDevice afterwards, which clears the adapter
     * once before adding; the previous list stays visible until a new scan yields a device.
     */
    private boolean isNeedClear = false;
    private BleListAdapter mBleListAdapter;
    /**
     * Index into the adapter's current data, which is the filtered list when a filter is active;
     * recorded on tap and read again by doItemClick and start2MainActivity.
     */
    private int mClickPosition;
    /**
     * Taken from the adapter after each add; stays null until the first device arrives, which is
     * why the text watcher checks it before filtering.
     */
    private List<BatteryEntity> batterList;
    /**
     * Current filter text; null or empty means addDevice skips filtering.
     */
    private String filterStr;
    /**
     * Time in milliseconds of the last accepted tap, used to ignore taps less than a second apart.
     */
    private long clickDelay = 0;
    // keeps only devices advertising the battery service
    private final BleScanResCallback callback = new BleScanResCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ParsedAd parsedAd = BLEManager.parseData(scanRecord);
            // The check is a substring search in the string form of the UUID collection, so any
            // advertised list containing UUID_SERVICE passes; records with no UUIDs are dropped.
            if ((parsedAd.uuids == null) || parsedAd.uuids.toString().indexOf(Constant.UUID_SERVICE.toString()) == -1) {
                return;
            }
            BatteryEntity entity = new BatteryEntity(device, parsedAd, rssi);
            // Code 1 is the only one mHandler acts on; the entity travels in obj.
            Message msg = mHandler.obtainMessage(1);
            msg.obj = entity;
            mHandler.sendMessage(msg);
        }
    };

    private final BLEManager.ScanCancleCallback scanCancleCallback = new BLEManager.ScanCancleCallback() {
        @Override
        public void scanCancle() {
            // Stops the pull-to-refresh spinner when BLEManager reports the scan cancelled.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BatteryEntity entity = (BatteryEntity) msg.obj;
                    addDevice(entity);
                    break;
            }
        }
    };

    // request BLE permission code
    private final int REQUEST_FINE_LOCATION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_list);
        // 判断手机是否支持ble
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Devices without BLE get a toast and the screen closes; the return keeps the UI,
            // listeners and scan below from being set up.
            Toast.makeText(this, getString(R.string.unsupport_BLE), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The permission request is asynchronous; startScan below runs anyway, and
        // onRequestPermissionsResult starts another scan once fine location is granted.
        mayRequestLocation(); // request BLE permission
        // request open bluetooth
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is switched on without asking the user; enable() is asynchronous, so the
            // adapter may still be turning on when startScan runs.
            mBluetoothAdapter.enable();
        }
        // initUI must come before initListener and startScan, since both use the views and adapter
        // it creates.
        initUI();

        initListener();
        startScan();
    }


    protected void initUI() {
        textVersion = (TextView) findViewById(R.id.text_version);
        // Label is the version string resource followed by the app's version name.
        textVersion.setText(getString(R.string.version) + BaseUtil.getVersionName(this));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mBleListAdapter = new BleListAdapter(this);
        listBle = (ListView) findViewById(R.id.list_ble);
        listBle.setAdapter(mBleListAdapter);
    }

    protected void initListener() {
        listBle.setOnItemClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        ((EditText) findViewById(R.id.edit_filter)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit stores the text so later scan results are filtered too, and reapplies
                // it to the current list once any device has been seen.
                filterStr = s.toString();
                if (batterList != null) {
                    filterList(filterStr);
                }
            }
        });
    }

    private void filterList(String s) {
        List<BatteryEntity> filter_list = new ArrayList<>();
        filter_list.clear();
        for (int i = 0; i < batterList.size(); i++) {
            // Case-insensitive substring match on the device name; for example filter "bat" keeps
            // a device named "MyBattery" and drops "Sensor". An empty filter keeps every device.
            if (batterList.get(i).getBluetoothDevice().getName().toLowerCase().contains(s.toLowerCase())) {
                filter_list.add(batterList.get(i));
            }
        }
        // The adapter now shows only the matches, so tapped positions index into this filtered
        // list.
        mBleListAdapter.setData(filter_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending scan messages are dropped so addDevice does not run after the views are gone;
        // then scanning is stopped and BLEManager's exit is called.
        mHandler.removeCallbacksAndMessages(null);
        BLEManager.getInstance().stopScan(scanTimeoutRunnable);
        BLEManager.getInstance().exit();
    }

    private void startScan() {
        // Posted to the view's queue so the spinner is set after the layout has been laid out; the
        // scan itself starts right away through onRefresh.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        onRefresh();
    }

    private void showLoadingDialog() {
        // A new dialog is built for each accepted tap; dissMissDialog drops the reference once it
        // is dismissed.
        dialogLoading = new Dialog(this, R.style.Translucent_NoTitle);
        dialogLoading.setContentView(R.layout.dialog_loading);
        dialogLoading.getWindow().setGravity(Gravity.CENTER);
        dialogLoading.show();
    }

    private void dissMissDialog() {
        // Does nothing when no dialog is showing, so several callbacks for the same connection can
        // each call it.
        if (dialogLoading != null && dialogLoading.isShowing()) {
            dialogLoading.dismiss();
            dialogLoading = null;
        }
    }

    private void addDevice(BatteryEntity blDevice) {
        // The first result after onRefresh wipes the previous scan's list exactly once.
        if (isNeedClear) {
            mBleListAdapter.clear();
            isNeedClear = false;
        }
        mBleListAdapter.add(blDevice);
        batterList = mBleListAdapter.getData();
        // With an active filter the adapter's contents are replaced by the filtered list after
        // every add.
        if (!TextUtils.isEmpty(filterStr)) {
            filterList(filterStr);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Taps within 1000 ms of the last accepted one are ignored, so a double tap does not start
        // two connections.
        if ((System.currentTimeMillis() - clickDelay) > 1000) {
            mClickPosition = i;
            showLoadingDialog();
            doItemClick();
            clickDelay = System.currentTimeMillis();
        }
    }

    private void doItemClick() {
        // Registers this activity for status callbacks, stops the scan, then connects to the
        // device at the tapped position.
        BLEManager.getInstance().setBleConnectStatuesCallback(this);
        BLEManager.getInstance().stopScan(scanTimeoutRunnable);
        BLEManager.getInstance().connect(true, mBleListAdapter.getItem(mClickPosition).getBluetoothDevice());
    }

    @Override
    public void onWrite(String uuid, int status) {
        super.onWrite(uuid, status);
        LogHelper.i("test", "onWrite==" + uuid);
    }

    @Override
    public void onRead(byte[] data) {
        super.onRead(data);
    }

    @Override
    public void onNotification(byte[] data) {
        super.onNotification(data);
    }

    @Override
    public void onServicesDiscovered(int status) {
        // super already enables notifications and shows a toast; this override also dismisses the
        // loading dialog and opens MainActivity only when enabling notifications returns true.
        super.onServicesDiscovered(status);
        dissMissDialog();
        // 3: services discovered
        if (status == 3) {
            if (BLEManager.getInstance().setCharacteristicNotification(
                    BLEManager.getInstance().getGattCharacteristic(Constant.UUID_SERVICE, Constant.UUID_NOTIFY), true)) {
                start2MainActivity();
            } else {
                //open notify failure
                playToast(getString(R.string.open_notification_failure));
            }
        }
    }

    private void start2MainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // The tapped BatteryEntity goes in as a Parcelable under MainActivity.DATA, which
        // MainActivity reads back in initData.
        intent.putExtra(MainActivity.DATA, mBleListAdapter.getItem(mClickPosition));
        startActivity(intent);
        dissMissDialog();
    }

    @Override
    public void onConnectedChanged(int status) {
        super.onConnectedChanged(status);
        // 2: disconnected
        if (status == 2) {
            // On disconnect the list is emptied, the GATT handle closed and a new scan started, so
            // the user can pick a device again.
            dissMissDialog();
            //断开就close
            mBleListAdapter.clear();
            BLEManager.getInstance().getGatt().close();
            onRefresh();

        }
    }


    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs when a scan period ends: if BLEManager recorded any result scanning stops,
            // otherwise a new scan starts, so scanning repeats until a device is found.
            if (BLEManager.getInstance().scanResult) {
                //stop scanning
                BLEManager.getInstance().stopScan(this);
            } else {
                onRefresh();
            }
        }
    };

    @Override
    public void onRefresh() {
        // Old entries stay visible until addDevice receives the first new result and clears them.
        isNeedClear = true;
        BLEManager.getInstance().startScan(callback, mDelayTime, scanCancleCallback, scanTimeoutRunnable);
    }


    /**
     * 安卓6.0以上,获取权限  android.permission.ACCESS_COARSE_LOCATION
     */
    private void mayRequestLocation() {
        // Runtime location permission is requested only from API 23; older versions grant it at
        // install.
        if (Build.VERSION.SDK_INT >= 23) {
            int checkLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int checkLocationPermissionC = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkLocationPermission != PackageManager.PERMISSION_GRANTED ||
                    checkLocationPermissionC != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast appears only when the system reports an earlier denial; the
                // request is made either way.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    playToast(getString(R.string.ble_need));
                }
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // request BLE permission result
        if (requestCode == REQUEST_FINE_LOCATION) {
            // Only the first result, for fine location, is checked; a grant restarts the scan.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            }
        }
    }

}
