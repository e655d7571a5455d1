/*
 * Drives the events page end to end: a BatteryPack streams frames with chosen status and AFE bits,
 * and the tests read back the page's ListView. The send helper pushes two frames and then idles,
 * because a frame is only handed on once bytes after its end byte arrive, so the second frame
 * completes the first. The second test bypasses Bluetooth and feeds BatteryEntity objects straight
 * into the pager's third page.
 */
package com.calvatro.rallatra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.calvatro.rallatra.R;
import com.calvatro.rallatra.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.entity.EventBean;
import standin.BatteryPack;
import standin.Start;

/** The events page logs alarms as they start and end. */
@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {
    private BatteryPack pack;
    private MainActivity main;

    /**
     * Must run first in each test: it sets pack and main, which send, log and msgs all use.
     */
    private void connect() throws Exception {
        pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);
        pack.soc = 50;
        main = (MainActivity) Start.openBattery(pack);
        main.findViewById(R.id.iv_charge).performClick();
        Start.idle();
    }

    private void send(int status, int afe) {
        pack.status = status;
        pack.afeStatus = afe;
        // The second frame's bytes release the first, so each call leaves one frame of the new
        // readings pending until the next call.
        pack.sendFrame();
        pack.sendFrame();
        Start.idle();
    }

    /** The logged messages, newest first. */
    private String log() {
        // Walks the adapter in its own order and joins each message with '|', so an empty log
        // gives "" just as msgs() with no ids does.
        ListView list = main.findViewById(R.id.list_evens);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(((EventBean) list.getAdapter().getItem(i)).getMsg()).append('|');
        }
        return out.toString();
    }

    private String msgs(int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(main.getString(id)).append('|');
        }
        return out.toString();
    }

    @Test
    public void alarmsAreLoggedWhenTheyStartAndEnd() throws Exception {
        connect();
        long before = System.currentTimeMillis();
        send(0x10, 0x20);
        // Four frames with the same bits still log each alarm once: status 0x10 gives the
        // discharge over-current alarm and AFE 0x20 the short alarm.
        send(0x10, 0x20);
        assertEquals(msgs(R.string.Over_current_when_discharging, R.string.energy_short), log());
        // Clearing both bits puts the two recoveries on top, with the earlier alarms kept below
        // them.
        send(0, 0);
        assertEquals(msgs(R.string.Current_returned_to_normal, R.string.energy_short_to_normal,
                R.string.Over_current_when_discharging, R.string.energy_short), log());
        // The newest entry's date must fall between the time taken before the first send and now.
        long at = ((EventBean) ((ListView) main.findViewById(R.id.list_evens)).getAdapter().getItem(0)).getDate().getTime();
        assertTrue(at >= before && at <= System.currentTimeMillis());
        // Only SoC changes here; a 5% reading puts the low-SoC alarm above the older entries.
        pack.soc = 5;
        send(0, 0);
        assertTrue(log().startsWith(msgs(R.string.Low_soc, R.string.Current_returned_to_normal)));
    }

    @Test
    public void eachStatusBitHasItsAlarmAndRecovery() throws Exception {
        connect();
        // Item 2 of the pager adapter is fed directly, without frame assembly, so each call is
        // exactly one reading.
        EventsFragment page = (EventsFragment)
                ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpage)).getAdapter()).getItem(2);
        BatteryEntity entity = new BatteryEntity(null, 0);
        // All eight status bits at once, sent twice, give eight alarms logged once each; status 0
        // with SoC 95 then adds High_soc before the eight recoveries, which is why it sits below
        // them in the newest-first list.
        entity.setmStatus(0xFF);
        page.activityNotifiDataChange(entity);
        page.activityNotifiDataChange(entity);
        entity.setmStatus(0);
        entity.setmSoc(95);
        page.activityNotifiDataChange(entity);
        int temp = R.string.Temp_returned_to_normal, current = R.string.Current_returned_to_normal;
        int volt = R.string.Voltage_returned_to_normal;
        assertEquals(msgs(volt, volt, current, current, temp, temp, temp, temp, R.string.High_soc,
                R.string.High_voltage, R.string.Low_voltage, R.string.Over_current_when_charging,
                R.string.Over_current_when_discharging, R.string.Low_Temp_when_discharging,
                R.string.Low_Temp_when_charging, R.string.Hi_Temp_when_discharging,
                R.string.Hi_Temp_when_charging), log());
    }
}
