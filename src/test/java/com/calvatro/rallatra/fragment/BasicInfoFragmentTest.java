/*
 * Opens MainActivity on a BatteryPack whose readings are set in connect() and checks the basic
 * page. Covered are the gauge and readings, and the status and health thresholds, fed straight
 * into activityNotifiDataChange. Also covered is the dot's password dialog: 1234 opens the
 * protection lights and cell grid, 5678 opens a rename dialog whose name is written to the pack,
 * and any other password shows an error. Cancel closes the login without opening anything.
 */
package com.calvatro.rallatra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvatro.rallatra.R;
import com.calvatro.rallatra.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.view.RoundProgressBar;
import standin.BatteryPack;
import standin.Start;

/** The basic page, the protection lights and cells, and the rename. */
@RunWith(RobolectricTestRunner.class)
public class BasicInfoFragmentTest {
    /**
     * Light order follows the status bits from high to low: LIGHTS[i] is red when bit 7 - i is
     * set.
     */
    private static final int[] LIGHTS = {R.id.HV, R.id.LV, R.id.OCC, R.id.OCD, R.id.LTD, R.id.LTC, R.id.HTD, R.id.HTC};
    private BatteryPack pack;
    private MainActivity main;

    private void connect() throws Exception {
        pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);
        pack.voltage = 12800;
        pack.capacity = 100000;
        pack.soc = 75;
        pack.current = 1000;
        pack.cycles = 100;
        // 0x03 is binary 00000011, so only bits 1 and 0 are set, and only the last two lights, HTD
        // and HTC, turn red.
        pack.status = 0x03;
        pack.cells[0] = 3300;
        pack.cells[1] = 3310;
        // cells[2] is left unset; the grid then lists three cells labelled 1, 2 and 4, each
        // keeping its own position in its label.
        pack.cells[3] = 3320;
        main = (MainActivity) Start.openBattery(pack);
        pack.sendFrame();
        pack.sendFrame();
        Start.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Opens the login dialog with the dot, types the password and presses the given button. */
    private AlertDialog login(String password, int button) {
        main.findViewById(R.id.dot).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.PasswordEidtText)).setText(password);
        dialog.getButton(button).performClick();
        Start.idle();
        return dialog;
    }

    @Test
    public void basicPageShowsTheBatteryReadings() throws Exception {
        connect();
        // soc 75 sets the gauge to 75; current 1000 reads as charging and 100 cycles as perfect
        // health.
        assertEquals(75, ((RoundProgressBar) main.findViewById(R.id.roundProgressBar1)).getProgress());
        assertEquals("12.8V", text(R.id.Voltage_basic));
        assertEquals("100.0AH", text(R.id.capacity));
        assertEquals(main.getString(R.string.Status_Charging), text(R.id.status));
        assertEquals(main.getString(R.string.Health_Perfect), text(R.id.health));
    }

    @Test
    public void statusFollowsCurrentAndHealthFollowsCycles() throws Exception {
        connect();
        BasicInfoFragment page = (BasicInfoFragment)
                ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpage)).getAdapter()).getItem(0);
        // Each case is {current, cycles}. Current 21 is charging, 20 and -20 are standby, and -21
        // is discharging, so standby covers -20 to 20 inclusive; 2000 cycles or fewer give
        // Perfect, and 2001 upward give Good.
        int[][] cases = {{21, 2000}, {20, 2001}, {-20, 0}, {-21, 5000}};
        int[] status = {R.string.Status_Charging, R.string.Status_Standby, R.string.Status_Standby, R.string.Status_Discharging};
        int[] health = {R.string.Health_Perfect, R.string.Health_Good, R.string.Health_Perfect, R.string.Health_Good};
        for (int i = 0; i < cases.length; i++) {
            // A fresh entity with only current and cycles set goes straight to the page, bypassing
            // the BLE path.
            BatteryEntity entity = new BatteryEntity(pack.device, 0);
            entity.setmCurrent(cases[i][0]);
            entity.setmCycles(cases[i][1]);
            page.activityNotifiDataChange(entity);
            assertEquals(main.getString(status[i]), text(R.id.status));
            assertEquals(main.getString(health[i]), text(R.id.health));
        }
    }

    @Test
    public void password1234ShowsLightsAndCells() throws Exception {
        connect();
        login("1234", DialogInterface.BUTTON_POSITIVE);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 8; i++) {
            // The expected drawable for each light comes from its status bit and is compared with
            // the resource the ImageView's drawable was created from.
            int light = (pack.status & (1 << (7 - i))) != 0 ? R.drawable.info_redlight : R.drawable.batteryinfo_greenlight;
            ImageView view = info.findViewById(LIGHTS[i]);
            assertEquals(light, shadowOf(view.getDrawable()).getCreatedFromResId());
        }
        GridView grid = info.findViewById(R.id.gv_batter);
        String[] cells = {"1", "3300mV", "2", "3310mV", "4", "3320mV"};
        // Three rows for the four cell slots, because one slot was left unset.
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            assertEquals(main.getString(R.string.cell) + cells[2 * i], ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
            assertEquals(cells[2 * i + 1], ((TextView) row.findViewById(R.id.tv_mv)).getText().toString());
        }
    }

    @Test
    public void wrongPasswordShowsErrorAndCancelCloses() throws Exception {
        connect();
        login("1111", DialogInterface.BUTTON_POSITIVE);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The error message is the first child of the dialog's custom view container.
        TextView message = (TextView) ((ViewGroup) error.findViewById(R.id.custom)).getChildAt(0);
        assertEquals(main.getString(R.string.password_wrong), message.getText().toString());
        error.dismiss();
        // Cancel with the right password closes the login and opens nothing, so the cancelled
        // login stays the latest dialog.
        AlertDialog cancelled = login("1234", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(cancelled.isShowing());
        assertSame(cancelled, ShadowDialog.getLatestDialog());
    }

    @Test
    public void password5678RenamesTheBattery() throws Exception {
        connect();
        login("5678", DialogInterface.BUTTON_POSITIVE);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.NameEidtText)).setText("NEW-1");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The name typed into the rename dialog must end up as the pack's name.
        waitForName("NEW-1");
        BasicInfoFragment page = (BasicInfoFragment)
                ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpage)).getAdapter()).getItem(0);
        page.WriteValue("ABCDEFGHIJKLMNO");
        // A 15-letter name comes back with one trailing space added.
        waitForName("ABCDEFGHIJKLMNO ");
        page.WriteValue("B\u00e4ckerei-\u00d6lz"); // more bytes than characters
        // The accented name arrives unchanged, with no space added.
        waitForName("B\u00e4ckerei-\u00d6lz");
    }

    private void waitForName(String name) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), running Start.idle each round; the
        // assertion fails only if the name never arrived.
        for (int i = 0; i < 100 && !name.equals(pack.name); i++) {
            Thread.sleep(50);
            Start.idle();
        }
        assertEquals(name, pack.name);
    }
}
