/*
 * Shows the live state of one battery: a round state-of-charge gauge, voltage, capacity, charge
 * status and health, refreshed whenever activityNotifiDataChange receives a BatteryEntity. Tapping
 * the dot opens a bottom-aligned password dialog that leads either to a detail dialog with eight
 * protection lights and a per-cell grid, or to a rename dialog that writes a new name over BLE.
 * All dialogs share the single dialog field, which dissmissDialog closes before the next one is
 * built, and the latest entity is kept so the detail dialog can be filled as it opens.
 */
package com.calvatro.rallatra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvatro.rallatra.R;
import com.calvatro.rallatra.adapter.BatteryAdapter;

import rallatra.topband.lib_ble.BLEManager;
import rallatra.topband.lib_ble.BaseUtil;
import rallatra.topband.lib_ble.constant.Constant;
import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.utils.RallaTraUtil;
import rallatra.topband.lib_ble.view.RoundProgressBar;

public class BasicInfoFragment extends BaseFragment {

    private RoundProgressBar roundProgressBar1;
    private TextView voltageBasic;
    private TextView capacity;
    private TextView status;
    private TextView health;

    private ImageView dot;
    private ImageView ivBack;
    private AlertDialog dialog;
    private GridView gridView;
    //0 HV  1 LV  2 OCC  3 OCD  4 LTD  5 LTC  6 HTD  7 HTC
    private ImageView[] Lightings = new ImageView[8];
    /**
     * Latest data from activityNotifiDataChange; while it is null, updateLightStatus does nothing.
     */
    private BatteryEntity batteryEntity;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        roundProgressBar1 = view.findViewById(R.id.roundProgressBar1);
        voltageBasic = view.findViewById(R.id.Voltage_basic);
        capacity = view.findViewById(R.id.capacity);
        status = view.findViewById(R.id.status);
        health = view.findViewById(R.id.health);

        dot = view.findViewById(R.id.dot);
        ivBack = view.findViewById(R.id.back);
        dot.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        // Makes the gauge a square whose side is half the screen width, e.g. 540 by 540 pixels on
        // a 1080-pixel-wide screen.
        roundProgressBar1.getLayoutParams().width = BaseUtil.getWindowMetrics(getActivity()).widthPixels/2;
        roundProgressBar1.getLayoutParams().height = BaseUtil.getWindowMetrics(getActivity()).widthPixels/2;
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_basic_info, null);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == dot) {
            final View loginview = LayoutInflater.from(getActivity()).inflate(R.layout.login, null);
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.Login_dialog))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Read from loginview at press time, so the current contents are used.
                            // One fixed password leads to the detail dialog, a second to the
                            // rename dialog, and anything else to the error dialog; each of these
                            // first closes the login dialog through dissmissDialog.
                            EditText PasswordText = loginview.findViewById(R.id.PasswordEidtText);
                            String passwd = PasswordText.getText().toString();
                            if ("1234".equals(passwd)) {
                                showInfoDialog();
                            } else if ("5678".equals(passwd)) {
                                showRenameDialog();
                            } else {
                                showPasswdErrorDialog();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dissmissDialog();
                        }
                    }).create();
            // The view is attached after create, then the window is bottom-aligned with the
            // mystyle animation before show; every dialog in this class repeats the same window
            // setup.
            dialog.setView(loginview);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.windowAnimations = R.style.mystyle;
            dialog.getWindow().setAttributes(params);
            dialog.show();

        } else if (view == ivBack) {
            getActivity().onBackPressed();
        }


    }


    private void showPasswdErrorDialog() {
        dissmissDialog();
        // The error dialog has no buttons, so it stays until the user dismisses it or
        // dissmissDialog replaces it.
        View PasswdError = LayoutInflater.from(getActivity()).inflate(R.layout.loginfail, null);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Login_dialog))
                .setIcon(android.R.drawable.ic_dialog_info)
                .create();
        dialog.setView(PasswdError);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.mystyle;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    private void showRenameDialog() {
        dissmissDialog();
        final View renameview = LayoutInflater.from(getActivity()).inflate(R.layout.renamedialog, null);
        renameview.setMinimumWidth(BaseUtil.getWindowMetrics(getActivity()).widthPixels);
        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.Rename_dialog))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = renameview.findViewById(R.id.NameEidtText);
                        WriteValue(editText.getText().toString());
                    }
                })
                .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setView(renameview);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.mystyle;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Sends the new name to the UUID_RENAME characteristic of UUID_SERVICE as the name's
     * bytes followed by one trailing byte holding the byte count. For example
     * "ABCDEFGHIJKLMNO" goes out as those 15 characters, a space and a byte of value 16, 17 bytes
     * in all, while "ABC" goes out as three characters plus a byte of value 3.
     */
    public void WriteValue(final String strValue) {
        int NameStrLength = strValue.length();

        // Only a length of exactly 15 is padded; every other length, including 16 or more, is sent
        // as typed.
        if (NameStrLength == 15) {
            String ValueWithSpace = strValue + " ";       //长度为15时补一个空格
            byte[] NameBytes = ValueWithSpace.getBytes();
            byte[] WriteByte = new byte[NameBytes.length + 1];
            System.arraycopy(NameBytes, 0, WriteByte, 0, NameBytes.length);
            WriteByte[NameBytes.length] = (byte) NameBytes.length;       //加多一位写入长度
            BLEManager.getInstance().writeCharacteristic(new String(WriteByte),
                    Constant.UUID_SERVICE, Constant.UUID_RENAME, false);
        } else {
            byte[] NameBytes = strValue.getBytes();
            byte[] WriteByte = new byte[NameBytes.length + 1];
            System.arraycopy(NameBytes, 0, WriteByte, 0, NameBytes.length);
            WriteByte[NameBytes.length] = (byte) NameBytes.length;       //加多一位写入长度
            BLEManager.getInstance().writeCharacteristic(new String(WriteByte),
                    Constant.UUID_SERVICE, Constant.UUID_RENAME, false);
        }
    }

    private void showInfoDialog() {
        dissmissDialog();
        // Ids are listed in the same HV..HTC order as the Lightings array, so index i of both
        // refers to the same light.
        final int[] id = new int[]{R.id.HV, R.id.LV, R.id.OCC, R.id.OCD, R.id.LTD, R.id.LTC, R.id.HTD, R.id.HTC};
        final View infoview = LayoutInflater.from(getActivity()).inflate(R.layout.infolayout, null);
        gridView = infoview.findViewById(R.id.gv_batter);

        for (int i = 0; i < 8; i++) {
            Lightings[i] = infoview.findViewById(id[i]);
        }
        // Called before show so the lights and cell grid reflect the latest batteryEntity at once;
        // later updates repaint them through activityNotifiDataChange while these references are
        // set.
        updateLightStatus();
        // Minimum size is three quarters of the screen width wide and half of it tall, e.g. 810 by
        // 540 pixels on a 1080-pixel-wide screen.
        infoview.setMinimumWidth(BaseUtil.getWindowMetrics(getActivity()).widthPixels * 3 / 4);
        infoview.setMinimumHeight(BaseUtil.getWindowMetrics(getActivity()).widthPixels / 2);
        dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setView(infoview);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the light and grid references on dismissal stops later data updates
                // from touching views of a closed dialog, since updateLightStatus skips null
                // entries.
                for (int i = 0; i < 8; i++){
                    Lightings[i] = null;
                }
                gridView = null;

            }
        });
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.alpha = 0.9f;     //设置透明度
        params.gravity = Gravity.BOTTOM;
        params.windowAnimations = R.style.mystyle;
        dialog.getWindow().setAttributes(params);
        dialog.show();
    }

    /**
     * Rebuilds the cell grid adapter from the entity's raw message through
     * RallaTraUtil.getBatteryInfo on every call, then paints each of the eight lights red when
     * its status bit is set and green otherwise.
     */
    private void updateLightStatus() {
        if (batteryEntity == null) return;
        if (gridView != null) {
            BatteryAdapter batteryAdapter = new BatteryAdapter(getActivity());
            batteryAdapter.setData(RallaTraUtil.getBatteryInfo(batteryEntity.getMsg()));
            gridView.setAdapter(batteryAdapter);
        }
        if (Lightings != null) {
            for (int i = 0; i < 8; i++) {
                // Bit i drives light 7 - i, so bit 0 lights HTC and bit 7 lights HV; e.g. a status
                // of 0x81 turns HV and HTC red and the other six green.
                if ((batteryEntity.getmStatus() & (1 << i)) == (1 << i)) {    //判断bit
                    if (Lightings[7 - i] != null) {
                        Lightings[7 - i].setImageResource(R.drawable.info_redlight);
                    }
                } else { //正常
                    if (Lightings[7 - i] != null) {
                        Lightings[7 - i].setImageResource(R.drawable.batteryinfo_greenlight);
                    }
                }
            }
        }
    }

    /**
     * Closes and clears the shared dialog only while it is showing; a dialog the user already
     * closed stays referenced until the next one replaces it.
     */
    private void dissmissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void activityNotifiDataChange(BatteryEntity batteryEntity) {
        // Updates are ignored until onViewCreated has found the gauge, so data that arrives before
        // the view exists is neither shown nor stored.
        if (batteryEntity != null && roundProgressBar1 != null) {
            this.batteryEntity = batteryEntity;
            updateLightStatus();
            roundProgressBar1.setProgress(batteryEntity.getmSoc());
            // Raw voltage and capacity are divided by 1000 and shown with one decimal, e.g. 12800
            // gives "12.8V" and 100000 gives "100.0AH".
            voltageBasic.setText(String.format("%.1f", ((float) batteryEntity.getmVoltage() / 1000.0)) + "V");
            capacity.setText(String.format("%.1f", (float) batteryEntity.getmCapacity() / 1000.0F) + "AH");
            // Current above 20 reads as charging, below -20 as discharging, and anything from -20
            // to 20 inclusive as standby, e.g. 15 shows standby.
            if (batteryEntity.getmCurrent() > 20.0f) { //正在充电
                status.setText(getString(R.string.Status_Charging));
            } else if (batteryEntity.getmCurrent() < -20.0f) { //正在放电
                status.setText(getString(R.string.Status_Discharging));
            } else { //待机
                status.setText(getString(R.string.Status_Standby));
            }
            // More than 2000 cycles shows the Good text; 2000 or fewer shows Perfect.
            if (batteryEntity.getmCycles() > 2000.0f){ //电池寿命好 大于2000
                health.setText(getString(R.string.Health_Good));
            } else { //电池寿命完美  不大于2000
                health.setText(getString(R.string.Health_Perfect));
            }

        }

    }

}
