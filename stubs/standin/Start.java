/*
 * The start: runs the app as a phone does, under Robolectric (MyApp from the manifest, then the
 * launcher activity), with the batteries of a readings file in range (stubs/readings.csv, or the
 * file named by -Dreadings=...). It plays the phone and the user: the BLE feature, the scan
 * results, a tap on the first row, the activity that the app starts, a few frames; after each step
 * it prints the texts that the screen shows. Its static methods play the phone for the tests too.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import rallatra.topband.lib_ble.BLEManager;
import rallatra.topband.lib_ble.utils.RallaTraUtil;
import rallatra.topband.lib_ble.view.RoundProgressBar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<BatteryPack> packs = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("readings", "stubs/readings.csv")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                packs.add(BatteryPack.parse(line));
            }
        }
        Activity list = startApp();
        show("The app starts (" + RuntimeEnvironment.getApplication().getClass().getSimpleName() + ")", list);

        for (BatteryPack pack : packs) {
            pack.advertise();
        }
        idle();
        show("Devices in range advertise", list);

        tapRow(list, 0);
        show("Tap on the first row", list);

        Activity battery = launch(shadowOf(list).getNextStartedActivity());
        BatteryPack connected = packs.get(0);
        for (int i = 0; i < 3; i++) {
            connected.sendFrame();
        }
        idle();
        show("The battery screen, after " + connected.name + " sent three frames", battery);
    }

    /**
     * A phone with BLE opens the app from its launcher. As in a new process, the app's BLE manager
     * and frame assembler start afresh.
     */
    public static Activity startApp() throws Exception {
        BLEManager.getInstance().exit();
        RallaTraUtil.broadcastUpdate(new byte[130]);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return launch(pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** The app started, the battery in range and its row tapped: the battery screen the app opens. */
    public static Activity openBattery(BatteryPack pack) throws Exception {
        Activity list = startApp();
        pack.advertise();
        idle();
        tapRow(list, 0);
        return launch(shadowOf(list).getNextStartedActivity());
    }

    public static void tapRow(Activity activity, int row) {
        shadowOf(findList((ViewGroup) activity.getWindow().getDecorView())).performItemClick(row);
        idle();
    }

    public static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                return (ListView) child;
            }
            ListView inside = child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    private static void show(String step, Activity activity) {
        System.out.println("== " + step + ": " + activity.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   (toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof RoundProgressBar) {
            out.add(((RoundProgressBar) view).getProgress() + "% (gauge)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
