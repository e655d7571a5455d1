/*
 * Shows the fixed fragment_buy layout. Its activityNotifiDataChange is empty, so battery updates
 * sent by the host reach this fragment but change nothing on screen.
 */
package com.calvatro.rallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvatro.rallatra.R;

import rallatra.topband.lib_ble.entity.BatteryEntity;

public class BuyFragment extends BaseFragment {

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy, null);
    }

    @Override
    public void activityNotifiDataChange(BatteryEntity batteryEntity) {

    }
}
