/*
 * Keeps a running event log of battery alarms, turning each BatteryEntity update into messages
 * only when a condition changes state. system_status holds the last seen state of each condition,
 * and activityNotifiDataChange compares new data against it, logging through showEvent on each
 * rising or falling edge. showEvent puts the newest message at the top of the EvensAdapter list,
 * which onViewCreated must have created before the first update arrives.
 */
package com.calvatro.rallatra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvatro.rallatra.R;
import com.calvatro.rallatra.adapter.EvensAdapter;

import java.util.Date;

import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.entity.EventBean;

public class EventsFragment extends BaseFragment {
    private ListView listEvens;
    private EvensAdapter mEvensAdapter;

    //记录各事件的当前状态，避免同一事件重复提示
    private boolean[] system_status = new boolean[12];
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every flag starts false when the fragment is created, so a condition already present in
        // the first update is logged once.
        for(int i = 0 ; i < system_status.length ; i++) {
            system_status[i] = false;
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEvensAdapter = new EvensAdapter(getActivity());
        listEvens = view.findViewById(R.id.list_evens);
        listEvens.setAdapter(mEvensAdapter);

    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evens, null);
    }
    protected void showEvent(String msg) {
        EventBean eventBean = new EventBean();
        eventBean.setDate(new Date());
        eventBean.setMsg(msg);
        // Inserting at index 0 keeps the list newest first; the timestamp is the phone's time when
        // the message is logged.
        mEvensAdapter.add(0, eventBean);
    }
    @Override
    public void activityNotifiDataChange(BatteryEntity batteryEntity) {
        // SoC under 10 in a decoded frame sets flag 8 and logs once (an entity with no frame yet
        // reads 0); otherwise it is cleared. Flag 9 follows SoC above 90 the same way.
        if(batteryEntity.getmSoc() < 10 && batteryEntity.getMsg() != null) {  //新事件状态
            if(system_status[8] == false) {    //之前事件状态
                system_status[8] = true;
                showEvent(getString(R.string.Low_soc));
            }
        }else {
            system_status[8] = false;
        }
        if(batteryEntity.getmSoc() > 90) {
            if(system_status[9] == false) {
                system_status[9] = true;
                showEvent(getString(R.string.High_soc));
            }
        }else {
            system_status[9] = false;
        }
        // Bit 5 of the AFE status is logged as a short once when it appears and as a return to
        // normal once when it clears; while it stays set or clear nothing is added.
        if((batteryEntity.getAfeStatus() &  (1 << 5)) ==  (1 << 5)) {
            if(system_status[10] == false) {
                system_status[10] = true;
                showEvent(getString(R.string.energy_short));
            }
        }else {
            if(system_status[10] == true) {
                system_status[10] = false;
                showEvent(getString(R.string.energy_short_to_normal));
            }
        }
        // Read once so every bit test below uses the same snapshot of the status.
        int batteryStatus = batteryEntity.getmStatus();
        // Each of the eight status bits is edge-triggered the same way: bit 0 high temperature
        // charging, 1 high temperature discharging, 2 low temperature charging, 3 low temperature
        // discharging, 4 over-current discharging, 5 over-current charging, 6 low voltage, 7 high
        // voltage. E.g. bit 4 set in three consecutive updates and then cleared yields one
        // over-current message followed by one current-returned-to-normal message.
        for (int i = 0; i < 8; i++) {
            if ((batteryStatus & (1 << i)) == (1 << i)) {    //判断bit
                switch (i){
                    case 0:
                        if(system_status[i] == false) {
                            system_status[i] = true;
                            showEvent(getString(R.string.Hi_Temp_when_charging));
                        }
                        break;
                    case 1:
                        if(system_status[i] == false) {
                            system_status[i] = true;
                            showEvent(getString(R.string.Hi_Temp_when_discharging));
                        }
                        break;
                    case 2:
                        if(system_status[i] == false) {
                            system_status[i] = true;
                            showEvent(getString(R.string.Low_Temp_when_charging));
                        }
                        break;
                    case 3:
                        if(system_status[i] == false) {
                            system_status[i] = true;
                            showEvent(getString(R.string.Low_Temp_when_discharging));
                        }
                        break;
                    case 4:
                        if(system_status[i] == false) {
                            system_status[i] = true;
                            showEvent(getString(R.string.Over_current_when_discharging));
                        }
                        break;
                    case 5:
                        if(system_status[i] == false) {
                            system_status[i] = true;
                            showEvent(getString(R.string.Over_current_when_charging));
                        }
                        break;
                    case 6:
                        if(system_status[i] == false) {
                            system_status[i] = true;
                            showEvent(getString(R.string.Low_voltage));
                        }
                        break;
                    case 7:
                        if(system_status[i] == false) {
                            system_status[i] = true;
                            showEvent(getString(R.string.High_voltage));
                        }
                        break;
                }

            }else {
                // Recovery messages are grouped by kind: bits 0 to 3 share the temperature text, 4
                // and 5 the current text, 6 and 7 the voltage text; a recovery is logged only for
                // a bit whose alarm was logged before.
                switch (i){ //恢复正常
                    case 0:
                        if(system_status[i] == true) {
                            system_status[i] = false;
                            showEvent(getString(R.string.Temp_returned_to_normal));
                        }
                        break;
                    case 1:
                        if(system_status[i] == true) {
                            system_status[i] = false;
                            showEvent(getString(R.string.Temp_returned_to_normal));
                        }
                        break;
                    case 2:
                        if(system_status[i] == true) {
                            system_status[i] = false;
                            showEvent(getString(R.string.Temp_returned_to_normal));
                        }
                        break;
                    case 3:
                        if(system_status[i] == true) {
                            system_status[i] = false;
                            showEvent(getString(R.string.Temp_returned_to_normal));
                        }
                        break;
                    case 4:
                        if(system_status[i] == true) {
                            system_status[i] = false;
                            showEvent(getString(R.string.Current_returned_to_normal));
                        }
                        break;
                    case 5:
                        if(system_status[i] == true) {
                            system_status[i] = false;
                            showEvent(getString(R.string.Current_returned_to_normal));
                        }
                        break;
                    case 6:
                        if(system_status[i] == true) {
                            system_status[i] = false;
                            showEvent(getString(R.string.Voltage_returned_to_normal));
                        }
                        break;
                    case 7:
                        if(system_status[i] == true) {
                            system_status[i] = false;
                            showEvent(getString(R.string.Voltage_returned_to_normal));
                        }
                        break;
                }

            }
        }
    }
}
