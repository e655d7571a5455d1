package com.calvatro.rallatra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rallatra.topband.lib_ble.entity.BatteryEntity;

/**
 * A page of MainActivity: it builds its view in setContentView and takes the battery's latest
 * readings in activityNotifiDataChange.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, container, savedInstanceState);
    }

    public abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void activityNotifiDataChange(BatteryEntity batteryEntity);

    @Override
    public void onClick(View v) {
    }
}
