/*
 * Shows one battery reading as two thermometer widgets, two rotating dial images and two text
 * labels. The layout is inflated by setContentView, and onViewCreated binds the views and sizes
 * the dials from the screen width. Each activityNotifiDataChange call then maps the entity's
 * temperature, cycle count, voltage and current onto those views. The view fields stay null until
 * onViewCreated runs, so updates must come after it.
 */
package com.calvatro.rallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvatro.rallatra.R;

import rallatra.topband.lib_ble.BaseUtil;
import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.utils.LogHelper;
import rallatra.topband.lib_ble.view.Thermometer;

public class UTCFragment extends BaseFragment {

    private RelativeLayout layoutVoltage, layoutCurrent;
    private ImageView imageVoltage, imageCurrent;
    private Thermometer thermometer1, thermometer2;
    private TextView textVoltage, textCurrent;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutVoltage = (RelativeLayout) view.findViewById(R.id.layout_dialView1);
        imageVoltage = (ImageView) view.findViewById(R.id.dialView1);
        layoutCurrent = (RelativeLayout) view.findViewById(R.id.layout_dialView2);
        imageCurrent = (ImageView) view.findViewById(R.id.dialView2);
        thermometer1 = (Thermometer) view.findViewById(R.id.Thermometer1);
        thermometer2 = (Thermometer) view.findViewById(R.id.Thermometer2);
        textVoltage = (TextView) view.findViewById(R.id.text_voltage);
        textCurrent = (TextView) view.findViewById(R.id.text_current);

        //设置宽高相等，以圆形直径确定宽高
        int sum = (int) (BaseUtil.getWindowMetrics(getActivity()).widthPixels - getResources().getDimension(R.dimen.dp50));
        // Two dials share the width left after the margin. For example, a 1080 px screen with a
        // 150 px dimension leaves 930, so each dial gets 465 px.
        int iconWidth = sum / 2;
        // Container and image get the same side so both stay square, and the image fills its
        // container while it rotates about its centre.
        layoutVoltage.getLayoutParams().height = iconWidth;
        layoutVoltage.getLayoutParams().width = iconWidth;
        layoutCurrent.getLayoutParams().height = iconWidth;
        layoutCurrent.getLayoutParams().width = iconWidth;
        imageVoltage.getLayoutParams().height = iconWidth;
        imageVoltage.getLayoutParams().width = iconWidth;
        imageCurrent.getLayoutParams().height = iconWidth;
        imageCurrent.getLayoutParams().width = iconWidth;
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_utc, null);
    }

    /**
     * activity数据更新时
     */
    @Override
    public void activityNotifiDataChange(BatteryEntity entity) {
        //wendu
        if ((entity.getmTemperature() - 2731) / 10.0 + 20 < 0) {
            thermometer1.setProgress(0);
        } else {
            // The raw value minus 2731, divided by 10, gives the shown reading. The bar is offset
            // by 20 and clamped at 0. For example, 2981 gives 25.0 and progress 45, while 2431
            // gives -30.0 and progress 0.
            thermometer1.setProgress((float) ((entity.getmTemperature() - 2731) / 10.0 + 20));
        }
        // At -40 or below, the label reads "null" instead of a number.
        if ((entity.getmTemperature() - 2731) / 10.0 > -40) {
            thermometer1.setContent(String.format("%.1f", (entity.getmTemperature() - 2731) / 10.0));
        } else {
            thermometer1.setContent("null");
        }

        //xunhuan
        thermometer2.setProgress(entity.getmCycles());
        // Only the label is capped; progress still receives the raw count. For example, 6200
        // cycles shows "5000".
        if (entity.getmCycles() > 5000) {
            thermometer2.setContent(Integer.toString(5000));
        } else {
            //充电循环次数最大5000
            thermometer2.setContent(Integer.toString(entity.getmCycles()));
        }

        LogHelper.i("test", "dialView1===" + (float) ((float) entity.getmVoltage() / 15000.0 * 50.0) + "===" + (float) entity.getmCurrent() / 100000.0 * 100.0);
        // Rotation is voltage/15000*50 degrees, pinned at 200. For example, 12000 gives 40
        // degrees and 60000 or more gives 200.
        imageVoltage.setRotation(Math.min((float) ((float) entity.getmVoltage() / 15000.0 * 50.0), 200));
        // Milli-units are divided by 1000 with one decimal, so 12000 shows "12.0V".
        textVoltage.setText(String.format("%.1f", (float) entity.getmVoltage() / 1000.0) + "V");

        // The branches below may overwrite this text.
        textCurrent.setText(String.format("%.1f", (float) entity.getmCurrent() / 1000.0) + "A");
        // Readings within ±20 are treated as zero, resetting both the needle and the label.
        if (Math.abs((float) entity.getmCurrent()) <= 20) {
            imageCurrent.setRotation(0);
            textCurrent.setText("0.0A");
        } else if (Math.abs((float) entity.getmCurrent()) > 200000) {
            // Above 200000 the needle stays at 200 degrees. The label is replaced by "600.0A" only
            // above 600000.
            imageCurrent.setRotation(200);
            if (Math.abs((float) entity.getmCurrent()) > 600000) {
                textCurrent.setText("600.0A");
            }
        } else {
            // The sign is dropped, so -50000 and 50000 both rotate to 50 degrees.
            imageCurrent.setRotation((float) (Math.abs(entity.getmCurrent()) / 100000.0 * 100.0));
        }
    }
}
