/*
 * Sends battery frames from a BatteryPack to an open MainActivity and reads the voltage and
 * capacity the basic page shows: voltage 12800 appears as 12.8V and capacity 100000 as 100.0AH. A
 * frame with one byte changed must leave the page as it was.
 */
package com.calvatro.rallatra.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.calvatro.rallatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BatteryPack;
import standin.Start;

/** Frames sent in chunks are assembled, checked and shown on the page on show. */
@RunWith(RobolectricTestRunner.class)
public class LiveReadingsTest {

    @Test
    public void frameShowsOnPageAndBadChecksumChangesNothing() throws Exception {
        BatteryPack pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);
        pack.voltage = 12800;
        pack.capacity = 100000;
        MainActivity main = (MainActivity) Start.openBattery(pack);
        pack.sendFrame();
        pack.sendFrame();
        Start.idle();
        assertEquals("12.8V|100.0AH", shown(main));

        pack.voltage = 13500;
        byte[] bad = pack.frame();
        // Swaps that byte between '0' and '1', so the frame no longer matches its checksum and its
        // voltage of 13500 must not appear.
        bad[100] = (byte) (bad[100] == '0' ? '1' : '0');
        pack.send(bad);
        // A valid frame sent right after the corrupted one is expected to change nothing either,
        // so the page still shows the first reading.
        pack.sendFrame();
        Start.idle();
        assertEquals("12.8V|100.0AH", shown(main));
    }

    private static String shown(MainActivity main) {
        return ((TextView) main.findViewById(R.id.Voltage_basic)).getText() + "|"
                + ((TextView) main.findViewById(R.id.capacity)).getText();
    }
}
