/*
 * Drives openBluetoothDialog through its three outcomes on one list screen. With Bluetooth on, no
 * dialog appears. With it off, a dialog appears: its positive button closes it and asks the system
 * for ACTION_REQUEST_ENABLE while the screen stays open. Its negative button finishes the screen.
 */
package com.calvatro.rallatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.calvatro.rallatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Start;

/** BaseActivity.openBluetoothDialog asks to switch Bluetooth on, or leaves. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDialogTest {

    @Test
    public void dialogAsksToEnableOrExits() throws Exception {
        BleListActivity list = (BleListActivity) Start.startApp();
        list.openBluetoothDialog(); // Bluetooth is on: no dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Nothing in the test answers the enable request, so the adapter stays off from here on;
        // that is why the third call shows the dialog again.
        BluetoothAdapter.getDefaultAdapter().disable();
        list.openBluetoothDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.open_bluetoothAdapter), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
        assertFalse(dialog.isShowing());
        // The recorded request must be the enable intent that the positive button issued.
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertFalse(list.isFinishing());

        list.openBluetoothDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.idle();
        assertTrue(list.isFinishing());
    }
}
