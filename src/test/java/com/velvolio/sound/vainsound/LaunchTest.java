/*
 * Launches Main through its full Robolectric lifecycle and checks the grid that Main.MainFragment
 * exposes statically. The grid must have 60 entries, as many columns as 72 dp cells fit across the
 * screen, a 72-pixel bitmap for every icon, and an order different from the sorted one. The test
 * then checks the logs that the Crashlytics and FlurryAgent stubs write, and that only stopping
 * the activity ends the session.
 */
package com.velvolio.sound.vainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Main launched by its host shows the shuffled, round-icon grid and starts the services.
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsOneRoundIconPerPlistEntry() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main activity = controller.get();
        DynamicGridView grid = Main.MainFragment.gridLayout;

        assertEquals(60, grid.getAdapter().getCount());
        float density = activity.getResources().getDisplayMetrics().density;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // This is integer division after truncating 72 * density: a 320-pixel-wide screen at
        // density 1 gives 320 / 72 = 4 columns.
        assertEquals(width / (int) (72 * density), grid.getNumColumns());

        List<String> order = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ImageView icon = (ImageView) grid.getAdapter().getView(i, null, grid);
            Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            // The decoded icon drawn into a new bitmap of its size: the rounding step.
            assertEquals(72, bitmap.getWidth());
            assertTrue(shadowOf(bitmap).getDescription().contains("Bitmap at (0,0) with height=72 and width=72"));
            order.add((String) icon.getTag());
        }
        List<String> plistOrder = new ArrayList<>(order);
        Collections.sort(plistOrder);
        // This passes only when the collected tags are not already sorted, so it depends on the
        // shuffle giving some other order.
        assertNotEquals(plistOrder, order);

        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").size());
        assertTrue(ShadowLog.getLogs().toString().contains("onStartSession"));
        // onEndSession must be absent before controller.stop() and present after it, which ties
        // the session's end to the stop step.
        assertFalse(ShadowLog.getLogs().toString().contains("onEndSession"));
        controller.stop();
        assertTrue(ShadowLog.getLogs().toString().contains("onEndSession"));
    }
}
