/*
 * Lists logged battery events, each row showing the time it was logged and its message.
 */
package com.calvatro.rallatra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvatro.rallatra.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import rallatra.topband.lib_ble.entity.EventBean;

public class EvensAdapter extends IBaseAdapter<EventBean> {
    /**
     * Only the time of day is formatted, so events from different days read alike. Locale.US keeps
     * the digits the same whatever the device language. One formatter instance serves every row.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public EvensAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view is inflated only when the list has none to reuse, and both
        // text fields are then overwritten for the current event. With a null parent, the layout's
        // own root layout parameters are not applied.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.evens_item, null);
        }
        EventBean event = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(dateFormat.format(event.getDate()));
        ((TextView) convertView.findViewById(R.id.tv_msg)).setText(event.getMsg());
        return convertView;
    }
}
