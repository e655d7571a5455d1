/*
 * Application class that extends BleApplication and, only in non-debuggable builds, passes two
 * protocol values to RallaTraUtil.configProtocol at startup.
 */
package com.calvatro.rallatra.activity;

import android.content.pm.ApplicationInfo;

import rallatra.topband.lib_ble.BleApplication;
import rallatra.topband.lib_ble.utils.RallaTraUtil;

public class MyApp extends BleApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {  //release
            RallaTraUtil.configProtocol(0x92,0x0C);
        }
    }
}
