/*
 * Fills a grid of per-battery rows from BatteryInfoEntity items held by IBaseAdapter, showing each
 * entry's name, mv text and progressbar value on a Battery view. Rows are recycled through a
 * Holder kept in the view tag, so view lookups and sizing run only when a row is first inflated.
 */
package com.calvatro.rallatra.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvatro.rallatra.R;

import rallatra.topband.lib_ble.entity.BatteryInfoEntity;
import rallatra.topband.lib_ble.view.Battery;

public class BatteryAdapter extends IBaseAdapter<BatteryInfoEntity> {
    public BatteryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gv_battery_item, null);
            holder = new Holder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_mv = convertView.findViewById(R.id.tv_mv);
            holder.progress = convertView.findViewById(R.id.battery);
            convertView.setTag(holder);
            // The Battery view's height is set to this drawable's intrinsic height once, at
            // inflation; recycled rows keep the adjusted layout params, so the else branch does
            // not repeat it.
            Drawable drawable = context.getResources().getDrawable(R.drawable.batteryinfo_batteryprogress);
            //获取上面设置的进度条的大小
            int h2 = drawable.getIntrinsicHeight();
            ViewGroup.LayoutParams lp = holder.progress.getLayoutParams();
            lp.height = h2;
        }else {
            holder = (Holder) convertView.getTag();
        }
        holder.tv_name.setText(getItem(position).name);
        holder.tv_mv.setText(getItem(position).mv);
        holder.progress.setProgress(getItem(position).progressbar);
        return convertView;
    }

    class Holder {
        public TextView tv_name;
        public TextView tv_mv;
        public Battery progress;
    }
}
