/*
 * Keeps the application Context in a static field that BLEManager reads for system services and
 * GATT connections.
 */
package rallatra.topband.lib_ble;

import android.app.Application;
import android.content.Context;

public class BleApplication extends Application {

    public static Context context;
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
