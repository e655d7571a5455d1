/*
 * Checks MainActivity's bottom tab bar against its pager: clicking an icon or setting the pager's
 * page must move both together. assertTab verifies the whole bar for one index. ICONS and LABELS
 * are parallel arrays indexed by tab number, 0 to 3.
 */
package com.calvatro.rallatra.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calvatro.rallatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.BatteryPack;
import standin.Start;

/** The buy page and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    private static final int[] ICONS = {R.id.iv_battery, R.id.iv_para, R.id.iv_charge, R.id.iv_buy};
    private static final int[] LABELS = {R.id.tv_basic, R.id.tv_parra, R.id.tv_charge, R.id.tv_buy};
    private MainActivity main;

    private void connect() throws Exception {
        BatteryPack pack = new BatteryPack("AA:BB:CC:DD:EE:01", "PACK-A", -60);
        pack.voltage = 12800;
        main = (MainActivity) Start.openBattery(pack);
        pack.sendFrame();
        pack.sendFrame();
        // Runs 100 ms of queued main-looper work so the sent frames are handled before the tabs
        // are used.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private void assertTab(int tab) {
        // A second of main-looper time lets delayed tab work, such as the indicator moving, finish
        // before it is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(tab, ((ViewPager) main.findViewById(R.id.viewpage)).getCurrentItem());
        for (int i = 0; i < 4; i++) {
            // The selected tab has icon background c_8d8d8d and a VISIBLE label; every other tab
            // has c_262626 and an INVISIBLE label, which still keeps its layout space.
            int colour = main.getResources().getColor(i == tab ? R.color.c_8d8d8d : R.color.c_262626);
            assertEquals(colour, ((ColorDrawable) main.findViewById(ICONS[i]).getBackground()).getColor());
            assertEquals(i == tab ? View.VISIBLE : View.INVISIBLE, main.findViewById(LABELS[i]).getVisibility());
        }
        int[] at = new int[2];
        main.findViewById(LABELS[tab]).getLocationOnScreen(at);
        // The indicator's x must equal the selected label's screen x within half a pixel; getX is
        // relative to the parent, so this holds only while the parent starts at screen x 0.
        assertEquals(at[0], main.findViewById(R.id.iv_bottom).getX(), 0.5f);
    }

    @Test
    public void buyPageOpensWithItsLayout() throws Exception {
        connect();
        main.findViewById(R.id.iv_buy).performClick();
        assertTab(3);
        // getItem(3) returns the pager's fourth fragment, whose root view is itself a TextView
        // holding buy_text.
        View page = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.viewpage)).getAdapter()).getItem(3).getView();
        assertEquals(main.getString(R.string.buy_text), ((TextView) page).getText().toString());
    }

    @Test
    public void tabsAndSwipesSwitchPagesAndPushReadings() throws Exception {
        connect();
        assertTab(0);
        main.findViewById(R.id.iv_para).performClick();
        assertTab(1);
        // The reading sent earlier must already appear on page 1 once it is shown, so the activity
        // pushes its latest reading to the newly shown page.
        assertEquals("12.8V", ((TextView) main.findViewById(R.id.text_voltage)).getText().toString());
        ((ViewPager) main.findViewById(R.id.viewpage)).setCurrentItem(2);
        assertTab(2);
        main.findViewById(R.id.iv_battery).performClick();
        assertTab(0);
    }
}
