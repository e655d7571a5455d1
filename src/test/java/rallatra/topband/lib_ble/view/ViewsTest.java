/*
 * Inflates the app's layouts to check that the lib views get their XML attributes, clamp progress
 * into range and draw the same wherever they are placed, and that DialView survives repeated
 * surface callbacks.
 */
package rallatra.topband.lib_ble.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import com.calvatro.rallatra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

/** The lib views take their attrs through com.velrivik.lib_ble.R, clamp progress and draw. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void attrsReachViewsAndProgressIsClamped() throws Exception {
        Activity activity = Start.startApp();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View utc = inflater.inflate(R.layout.fragment_utc, null);
        Thermometer cycles = utc.findViewById(R.id.Thermometer2);
        // Thermometer2 takes max 5000 from the layout and Thermometer1 takes 100; setProgress
        // clamps into 0..max, so 6000 becomes 5000 and -1 becomes 0.
        assertEquals(5000, cycles.getMax(), 0);
        assertEquals(100, ((Thermometer) utc.findViewById(R.id.Thermometer1)).getMax(), 0);
        cycles.setProgress(6000);
        assertEquals(5000, cycles.getProgress(), 0);
        cycles.setProgress(-1);
        assertEquals(0, cycles.getProgress(), 0);

        Battery battery = inflater.inflate(R.layout.gv_battery_item, null).findViewById(R.id.battery);
        // Battery's max from the layout is 3650, and it clamps the same way.
        assertEquals(3650, battery.getMax(), 0);
        battery.setProgress(4000);
        assertEquals(3650, battery.getProgress(), 0);
        battery.setProgress(-5);
        assertEquals(0, battery.getProgress(), 0);
        // Drawn in the view's own coordinates: the same picture wherever the view is laid out.
        String[] drawn = new String[2];
        for (int i = 0; i < 2; i++) {
            // The view keeps the same 100x100 size at x = 0 and x = 200; the shadow canvas
            // description records the draw calls, so equal strings mean the position did not
            // change the drawing.
            battery.layout(200 * i, 0, 200 * i + 100, 100);
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            battery.draw(canvas);
            drawn[i] = shadowOf(canvas).getDescription();
        }
        assertEquals(drawn[0], drawn[1]);

        RoundProgressBar gauge = inflater.inflate(R.layout.fragment_basic_info, null).findViewById(R.id.roundProgressBar1);
        // RoundProgressBar clamps to 0..100 and keeps a value inside that range as given.
        gauge.setProgress(150);
        assertEquals(100, gauge.getProgress());
        gauge.setProgress(-3);
        assertEquals(0, gauge.getProgress());
        gauge.setProgress(55);
        assertEquals(55, gauge.getProgress());

        // The dial's surface is destroyed and created again, as when the app comes back.
        DialView dial = new DialView(activity, null);
        // Passes if the create and destroy pair can run twice without an exception.
        dial.surfaceCreated(dial.getHolder());
        dial.surfaceDestroyed(dial.getHolder());
        dial.surfaceCreated(dial.getHolder());
        dial.surfaceDestroyed(dial.getHolder());
    }
}
