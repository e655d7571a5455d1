/*
 * Tests RallaTraUtil's static parts: broadcastUpdate gathers notification chunks into frames,
 * configProtocol sets the head and end bytes it looks for, handleMessage decodes a frame's text
 * into a BatteryEntity, and getBatteryInfo lists cells. Frames come from BatteryPack.frame(), so
 * only the fields a test sets differ from zero. The protocol setting is static, so the test that
 * changes it depends on restoreRelease.
 */
package rallatra.topband.lib_ble.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvatro.rallatra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.entity.BatteryInfoEntity;
import standin.BatteryPack;
import standin.Start;

/** Rules: frame assembly, protocol bytes, field decoding and the cell list. */
@RunWith(RobolectricTestRunner.class)
public class RallaTraUtilTest {
    private final BatteryPack pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);

    @Before
    public void start() throws Exception {
        Start.startApp(); // fresh assembler, release protocol
    }

    @After
    public void restoreRelease() {
        // Back to 0x92 and 0x0C, the head and end bytes BatteryPack writes.
        RallaTraUtil.configProtocol(0x92, 0x0C);
    }

    /** The frame as broadcastUpdate returns it: 121 chars after the head byte. */
    private String text() {
        // frame() is 121 bytes, so copyOf pads one zero byte: the string holds 119 hex chars, the
        // end byte and that zero, in the place where broadcastUpdate puts the byte that follows
        // the end.
        return new String(Arrays.copyOf(pack.frame(), 122), 1, 121);
    }

    /** Feeds the frame in 20-byte chunks, then one more byte; returns what that byte gives. */
    private static String feed(byte[] frame) {
        // 121 bytes make six 20-byte chunks and a last chunk holding only the end byte; none of
        // them yields text, since a frame is only released by a byte after its end.
        for (int i = 0; i < frame.length; i += 20) {
            assertEquals("", RallaTraUtil.broadcastUpdate(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20))));
        }
        return RallaTraUtil.broadcastUpdate(new byte[]{1});
    }

    @Test
    public void framesAreAssembledAndChecked() {
        pack.voltage = 13300;
        byte[] frame = pack.frame();
        String text = feed(frame);
        assertEquals(121, text.length());
        // The first 120 chars are frame bytes 1 to 120, from the hex through the end byte; the
        // 121st is the extra byte.
        assertEquals(new String(frame, 1, 120), text.substring(0, 120));

        frame[5] ^= 1; // one hex char off: checksum fails
        assertEquals("", feed(frame));

        // A 66-byte frame (four cells): the checksum is the four chars before the end byte.
        String data = text().substring(0, 60);
        // Sum of the 30 data bytes, at most 30 * 255 = 7650, so four hex digits hold it.
        int sum = 0;
        for (int i = 0; i < 60; i += 2) {
            sum += Integer.parseInt(data.substring(i, i + 2), 16);
        }
        // Head + 60 data chars + 4 checksum chars + end = 66 bytes; the two spaces only reserve
        // places for the head and end copied from the release frame.
        byte[] four = (" " + data + String.format("%04X", sum) + " ").getBytes();
        four[0] = frame[0];
        four[65] = frame[120];
        assertTrue(feed(four).startsWith(data + String.format("%04X", sum)));
    }

    @Test
    public void headAndEndFollowTheBuildType() {
        byte[] release = pack.frame();
        byte[] debug = release.clone();
        debug[0] = 0x5E;
        debug[debug.length - 1] = 0x00;

        // With the debug bytes 0x5E and 0x00, a release frame gives nothing and the debug copy
        // parses; switching back reverses both.
        RallaTraUtil.configProtocol(0x5E, 0x00);
        assertEquals("", feed(release));
        assertEquals(121, feed(debug).length());
        RallaTraUtil.configProtocol(0x92, 0x0C);
        assertEquals("", feed(debug));
        assertEquals(121, feed(release).length());

        byte[] high = release.clone(); // head and end of 0x80 or more
        high[0] = (byte) 0xA5;
        high[high.length - 1] = (byte) 0xC3;
        // 0xA5 and 0xC3 are negative as Java bytes; the match still holds when configProtocol is
        // given them as ints.
        RallaTraUtil.configProtocol(0xA5, 0xC3);
        assertEquals(121, feed(high).length());
    }

    @Test
    public void handleMessageDecodesLittleEndianFields() {
        // Fields travel as little-endian hex, so 13300 (0x33F4) appears as F4330000 and -2500 as
        // its two's-complement bytes.
        pack.voltage = 13300;
        pack.current = -2500;
        pack.capacity = 5000;
        pack.cycles = 300;
        pack.soc = 87;
        pack.temperature = 2981;
        pack.status = 0x41;
        pack.afeStatus = 0x20;
        BatteryEntity e = new BatteryEntity(pack.device, -60);
        assertTrue(RallaTraUtil.handleMessage(text(), e));
        assertEquals(13300, e.getmVoltage());
        assertEquals(-2500, e.getmCurrent());
        assertEquals(5000, e.getmCapacity());
        assertEquals(300, e.getmCycles());
        assertEquals(87, e.getmSoc());
        assertEquals(2981, e.getmTemperature());
        assertEquals(0x41, e.getmStatus());
        assertEquals(0x20, e.getAfeStatus());
        assertEquals(121, e.getmBatteryType());

        assertFalse(RallaTraUtil.handleMessage(null, e));
        assertFalse(RallaTraUtil.handleMessage("", e));
        // Voltage through temperature take chars 0-35, status 36-37, a zero byte 38-39 and the AFE
        // status 40-41, so 37 chars cut status in half and 40 stop just before the AFE byte; both
        // are refused.
        assertFalse(RallaTraUtil.handleMessage(text().substring(0, 37), e));
        assertFalse(RallaTraUtil.handleMessage(text().substring(0, 40), e));
    }

    /**
     * Parses into the same entity each time, so its record of earlier capacities carries over
     * between calls.
     */
    private int capacityAfter(BatteryEntity e, int capacity) {
        pack.capacity = capacity;
        RallaTraUtil.handleMessage(text(), e);
        return e.getmCapacity();
    }

    @Test
    public void capacityJumpsAreNotTaken() {
        BatteryEntity e = new BatteryEntity(pack.device, -60);
        assertEquals(5000, capacityAfter(e, 5000)); // first value: taken
        assertEquals(6000, capacityAfter(e, 6000)); // within 10000 of 5000, no older record
        assertEquals(6000, capacityAfter(e, 16000)); // 10000 off the last record
        assertEquals(6000, capacityAfter(e, 15000)); // 10000 off the record before
        assertEquals(7000, capacityAfter(e, 7000));

        // A capacity of 10000 mAh or more is taken again when it stays close.
        BatteryEntity big = new BatteryEntity(pack.device, -60);
        // Size alone is no reason to refuse: 50000 is taken first and 50100, only 100 away, is
        // taken after it.
        assertEquals(50000, capacityAfter(big, 50000));
        assertEquals(50100, capacityAfter(big, 50100));
    }

    @Test
    public void cellListFollowsFrameLength() {
        // Nonzero cells sit at indexes 0, 2, 7 and 15; the rest stay 0.
        pack.cells[0] = 3300;
        pack.cells[2] = 3310;
        pack.cells[7] = 3320;
        pack.cells[15] = 3330;
        String text = text();
        String cell = RuntimeEnvironment.getApplication().getString(R.string.cell);

        // Names are the cell string plus index + 1, and progressbar holds the mV value as an int.
        List<BatteryInfoEntity> cells = RallaTraUtil.getBatteryInfo(text);
        assertEquals(4, cells.size()); // zero cells left out
        assertEquals(cell + "16", cells.get(3).name);
        assertEquals("3330mV", cells.get(3).mv);
        assertEquals(3330, cells.get(3).progressbar);

        // An 88-char text is read as eight cells: indexes 0, 2 and 7 remain, the last one named
        // cell8.
        cells = RallaTraUtil.getBatteryInfo(text.substring(0, 88));
        assertEquals(3, cells.size());
        assertEquals(cell + "8", cells.get(2).name);

        // At 66 chars, the four-cell frame length, zero cells are listed too: 3300, 0, 3310, 0.
        cells = RallaTraUtil.getBatteryInfo(text.substring(0, 66)); // 4 cells, zeros kept
        assertEquals(4, cells.size());
        assertEquals(cell + "2", cells.get(1).name);
        assertEquals("0mV", cells.get(1).mv);
        assertEquals("3310mV", cells.get(2).mv);

        // A length that matches no frame size, or null, gives an empty list rather than an
        // exception.
        assertTrue(RallaTraUtil.getBatteryInfo(text.substring(0, 100)).isEmpty());
        assertTrue(RallaTraUtil.getBatteryInfo(null).isEmpty());
    }
}
