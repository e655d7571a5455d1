/*
 * Lists scanned BLE devices as BatteryEntity rows, showing a name line and a signal strength line.
 * Entries are deduplicated by Bluetooth address on add, and each row's views are cached in a
 * ViewHolder stored on the recycled view.
 */
package com.calvatro.rallatra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvatro.rallatra.R;

import rallatra.topband.lib_ble.BaseUtil;
import rallatra.topband.lib_ble.entity.BatteryEntity;

public class BleListAdapter extends IBaseAdapter<BatteryEntity> {
    //listview展示间距
    private int mPaddingL;
    private int mPaddingR;
    private int mPaddingT;
    private int mPaddingB;

    public BleListAdapter(Context context) {
        super(context);
    }


    @Override
    public void add(BatteryEntity data) {
        if (getData()!=null) {
            //去重
            for (BatteryEntity st : getData()) {
                if (st.getBluetoothDevice().getAddress().equals(data.getBluetoothDevice().getAddress())) {
                    st.setBluetoothDevice(data.getBluetoothDevice());
                    st.setRssi(data.getRssi());
                    notifyDataSetChanged();
                    return;
                }
            }
            super.add(data);
        }else {
            super.add(data);
        }

    }



    protected class ViewHolder {
        private TextView textName;
        private TextView text_mac;


        public ViewHolder(View view) {


            textName = (TextView) view.findViewById(R.id.text_name);
            text_mac = (TextView) view.findViewById(R.id.text_mac);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // UI复用
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_ble_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BatteryEntity data = getItem(position);

        initializeViews(data, holder);

        return convertView;
    }

    private void initializeViews(BatteryEntity data, ViewHolder holder) {

        // Name source order: the device's own name, else the localName from parsed advertising
        // data, else a bare "Name:" label; either name is turned into a hex string and passed
        // through BaseUtil.decode before display.
        if (data.getBluetoothDevice().getName() != null) {
            holder.textName.setText("Name:" + BaseUtil.decode(BaseUtil.bytes2HexString2(data.getBluetoothDevice().getName().getBytes())));
        }else {
            if (data.getParsedAd() != null && data.getParsedAd().localName != null) {
                holder.textName.setText("Name:" + BaseUtil.decode(BaseUtil.bytes2HexString2(data.getParsedAd().localName.getBytes())));
            }else {
                holder.textName.setText("Name:");
            }
        }

        // Shows the signal label resource followed by the raw RSSI and "dB", e.g. an RSSI of -67
        // gives the label then "-67dB".
        holder.text_mac.setText(context.getString(R.string.signal) + data.getRssi() + "dB");
    }
}
