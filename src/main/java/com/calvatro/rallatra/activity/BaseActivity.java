/*
 * Shared base for the app's screens that registers each instance with ActivityManager in onCreate
 * and unregisters it in onDestroy. It also serves as the BLE status listener with default
 * reactions. Subclasses pass themselves to BLEManager.setBleConnectStatuesCallback and then
 * receive connection and service-discovery status codes; the defaults here show a toast for each.
 * On discovery status 3 they also turn on notifications for the UUID_NOTIFY characteristic of
 * UUID_SERVICE. playToast keeps a single Toast so a new message replaces the previous one. Write,
 * read, notification and click hooks are empty so subclasses override only what they need.
 */
package com.calvatro.rallatra.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.calvatro.rallatra.R;

import rallatra.topband.lib_ble.BLECallback;
import rallatra.topband.lib_ble.BLEManager;
import rallatra.topband.lib_ble.BaseUtil;
import rallatra.topband.lib_ble.constant.Constant;
import rallatra.topband.lib_ble.utils.ActivityManager;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, BLECallback {
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration happens before super.onCreate, so the activity is already tracked by
        // ActivityManager while the framework restores state; onDestroy removes it again.
        ActivityManager.getManager().addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /*展示传递数据到下一个界面
     */
    protected void start2NextActivity(Intent intent) {
        // A null intent is ignored instead of being handed to startActivity.
        if (intent == null) return;
        startActivity(intent);
    }


    protected void openBluetoothDialog() {
        //打开手机蓝牙
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The dialog appears only when Bluetooth is off; nothing happens if it is already enabled.
        if (!adapter.isEnabled()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.open_bluetoothAdapter));
            builder.setNegativeButton(getString(R.string.exit_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining to turn Bluetooth on closes this screen.
                    finish();
                }
            });
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Turning the adapter on is handed to BaseUtil with this activity as the
                    // context.
                    BaseUtil.setBluetoothAdapter(BaseActivity.this);
                }
            });
            // Not cancelable, so back or a touch outside cannot close it; the user must pick one
            // of the two buttons.
            builder.setCancelable(false);
            builder.show();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removal is wrapped so an exception from ActivityManager is printed instead of
            // interrupting teardown.
            ActivityManager.getManager().removeActivity(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void playToast(final String msg) {
        // Cancelling the previous toast first means quick successive messages replace each other
        // instead of queuing behind it.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }

    private void initBleCallback() {
        BLEManager.getInstance().setBleConnectStatuesCallback(this);
    }

    @Override
    public void onServicesDiscovered(int status) {
        // 3: services discovered
        if (status == 3) {
            // On status 3 notifications are requested for the notify characteristic, so incoming
            // data arrives through onNotification; the returned boolean is not checked here.
            BLEManager.getInstance().setCharacteristicNotification(
                    BLEManager.getInstance().getGattCharacteristic(Constant.UUID_SERVICE, Constant.UUID_NOTIFY), true);
            playToast(getString(R.string.services_discovered));
        } else {
            playToast(getString(R.string.services_undiscovered));
        }
    }

    @Override
    public void onConnectedChanged(int status) {
        // 1: connected
        if (status == 1) {
            playToast(getString(R.string.Ble_connected));
        } else {
            playToast(getString(R.string.Ble_disconnected));
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Empty defaults for write, read and notification events; subclasses override the ones whose
     * data they use.
     */
    @Override
    public void onWrite(String uuid, int status) {

    }

    @Override
    public void onRead(byte[] data) {

    }

    @Override
    public void onNotification(byte[] data) {
    }
}
