package rallatra.topband.lib_ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * Hex conversions for BLE payloads and small helpers for the screens.
 */
public class BaseUtil {
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Hex text to bytes, two digits a byte; spaces are skipped, e.g. "0A 1b" gives {0x0A, 0x1B}.
     */
    public static byte[] getHexData(String hex) {
        hex = hex.replace(" ", "");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Bytes to upper-case hex, one pair a byte, separated by spaces: {0x0A, 0x1B} gives "0A 1B".
     */
    public static String bytes2HexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Bytes to upper-case hex without separators: {0x0A, 0x1B} gives "0A1B".
     */
    public static String bytes2HexString2(byte[] data) {
        return bytes2HexString(data).replace(" ", "");
    }

    /**
     * Hex text back to the text its bytes spell, e.g. "4142" gives "AB".
     */
    public static String decode(String hex) {
        return new String(getHexData(hex));
    }

    /**
     * Asks the system to switch Bluetooth on.
     */
    public static void setBluetoothAdapter(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static DisplayMetrics getWindowMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
