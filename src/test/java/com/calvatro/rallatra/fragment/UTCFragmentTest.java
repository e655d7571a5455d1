/*
 * Checks the dial page's text and dial angles against battery readings, first through a full
 * BatteryPack connection and then by feeding BatteryEntity objects straight into the pager's
 * second page. connect clicks iv_para and sends two frames, since the first frame is only released
 * when the second one's bytes arrive.
 */
package com.calvatro.rallatra.fragment;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.calvatro.rallatra.R;
import com.calvatro.rallatra.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.view.Thermometer;
import standin.BatteryPack;
import standin.Start;

/** The dials page. */
@RunWith(RobolectricTestRunner.class)
public class UTCFragmentTest {
    private MainActivity main;

    private MainActivity connect(BatteryPack pack) throws Exception {
        main = (MainActivity) Start.openBattery(pack);
        main.findViewById(R.id.iv_para).performClick();
        pack.sendFrame();
        pack.sendFrame();
        Start.idle();
        return main;
    }

    /**
     * Dial rotations are compared within 0.01 degrees; the thermometers are checked through their
     * content strings.
     */
    private void assertDials(String volts, float voltDial, String amps, float ampDial, String temp, String cycles) {
        assertEquals(volts, ((TextView) main.findViewById(R.id.text_voltage)).getText().toString());
        assertEquals(voltDial, main.findViewById(R.id.dialView1).getRotation(), 0.01f);
        assertEquals(amps, ((TextView) main.findViewById(R.id.text_current)).getText().toString());
        assertEquals(ampDial, main.findViewById(R.id.dialView2).getRotation(), 0.01f);
        assertEquals(temp, ((Thermometer) main.findViewById(R.id.Thermometer1)).getContent());
        assertEquals(cycles, ((Thermometer) main.findViewById(R.id.Thermometer2)).getContent());
    }

    @Test
    public void dialsShowTheBatteryReadings() throws Exception {
        BatteryPack pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);
        pack.voltage = 12800;
        pack.current = -50000;
        pack.temperature = 2981;
        pack.cycles = 120;
        connect(pack);
        // 12800 mV gives 12800 / 15000 * 50, about 42.67 on the voltage dial; -50000 mA turns the
        // current dial to 50; 2981 tenths of a kelvin is (2981 - 2731) / 10 = 25.0.
        assertDials("12.8V", 12800 / 15000f * 50, "-50.0A", 50, "25.0", "120");
    }

    @Test
    public void standbyBandCapsAndColdLimit() throws Exception {
        BatteryPack pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);
        UTCFragment page = (UTCFragment)
                ((FragmentPagerAdapter) ((ViewPager) connect(pack).findViewById(R.id.viewpage)).getAdapter()).getItem(1);
        // voltage, current, temperature (0.1 K), cycles
        int[][] cases = {{60000, -20, 2331, 5001}, {66000, 21, 2332, 5000}, {3000, 300000, 2731, 0}, {0, -600001, 2721, 7}};
        // 60000 mV is exactly the 200 cap (60000 / 15000 * 50); -20 mA shows 0.0A with the dial at
        // rest; 2331 (-40.0) shows "null"; 5001 cycles show 5000.
        page.activityNotifiDataChange(entity(cases[0]));
        assertDials("60.0V", 200, "0.0A", 0, "null", "5000");
        // 66000 mV would be 220 but stays at 200; 21 mA still shows 0.0A yet turns the dial to
        // 0.021; 2332 is one tenth above the cold limit, -39.9.
        page.activityNotifiDataChange(entity(cases[1]));
        assertDials("66.0V", 200, "0.0A", 0.021f, "-39.9", "5000");
        // 3000 mV gives 10 on the dial; 300000 mA would be 300 and is capped at 200; 2731 shows
        // 0.0.
        page.activityNotifiDataChange(entity(cases[2]));
        assertDials("3.0V", 10, "300.0A", 200, "0.0", "0");
        // The largest current also holds the dial at 200; 2721 shows -1.0.
        page.activityNotifiDataChange(entity(cases[3]));
        assertDials("0.0V", 0, "600.0A", 200, "-1.0", "7");
    }

    /**
     * Takes one row of cases in the order voltage, current, temperature, cycles; other fields stay
     * as constructed.
     */
    private BatteryEntity entity(int[] values) {
        BatteryEntity entity = new BatteryEntity(null, 0);
        entity.setmVoltage(values[0]);
        entity.setmCurrent(values[1]);
        entity.setmTemperature(values[2]);
        entity.setmCycles(values[3]);
        return entity;
    }
}
