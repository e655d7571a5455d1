/*
 * Callback through which an adapter reports a clicked list item by position and view.
 */
package com.calvatro.rallatra.adapter;

import android.view.View;

public interface IAdapterItemClickCallback<T> {
    /**
     *
     * @param cls 点击项的类型
     * @param position listitem的下标
     * @param view listitem
     */
    void onAdapterItemClick(Class<T> cls, int position, View view);
}
