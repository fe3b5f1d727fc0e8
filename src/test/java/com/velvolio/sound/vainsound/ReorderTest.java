/*
 * Checks reordering through the stub DynamicGridView. The reorder menu item starts edit mode, and
 * synthetic touches at cell centres drag the first icon across two cells. Each swap must show up
 * both in Main.MainFragment.elements and in the grid's child views. Other tests cover back
 * handling during edit mode, the order returning after a stop and relaunch, and how a saved order
 * is merged with the plist once the stored versionName differs.
 */
package com.velvolio.sound.vainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Dragging icons in edit mode, and the dragged order kept across launches.
@RunWith(RobolectricTestRunner.class)
public class ReorderTest {

    /**
     * Collects the identifier of each entry in the static elements list, in list order, for
     * comparison with the expected grid order.
     */
    private static List<String> identifiers() {
        List<String> identifiers = new ArrayList<>();
        for (HashMap<String, String> element : Main.MainFragment.elements) {
            identifiers.add(element.get("identifier"));
        }
        return identifiers;
    }

    private static void touch(int action, int position) {
        DynamicGridView grid = Main.MainFragment.gridLayout;
        // getChildAt counts from the first visible cell, so the adapter position is shifted by
        // getFirstVisiblePosition.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
        // Runs pending main-looper work, such as redraws after notifyDataSetChanged, before the
        // next touch reads cell bounds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Drags the icon at 0 across 1 onto 2 and returns the order the drag should give.
    private static List<String> dragAcrossTwoCells(Main activity) {
        List<String> expected = identifiers();
        // The stub swaps 0 with 1, then 1 with 2, so [a, b, c] becomes [b, a, c] and then [b, c,
        // a]. That is the same result as remove(0) followed by add(2, a).
        expected.add(2, expected.remove(0));
        shadowOf(activity).clickMenuItem(R.id.action_reorder);
        assertTrue(Main.MainFragment.gridLayout.isEditMode());
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 1);
        touch(MotionEvent.ACTION_MOVE, 2);
        touch(MotionEvent.ACTION_UP, 2);
        return expected;
    }

    @Test
    public void dragSwapsIconsStepByStepAndBackLeavesEditModeFirst() {
        Main activity = Robolectric.buildActivity(Main.class).setup().get();
        List<String> expected = dragAcrossTwoCells(activity);

        assertEquals(expected, identifiers());
        DynamicGridView grid = Main.MainFragment.gridLayout;
        for (int i = 0; i < 3; i++) {
            assertEquals(expected.get(i), grid.getChildAt(i).getTag());
        }

        // The first back press must only leave edit mode, and only the second may finish the
        // activity.
        activity.onBackPressed();
        assertFalse(grid.isEditMode());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        grid.startEditMode();
        // Preparing the options menu must also leave edit mode.
        activity.onPrepareOptionsMenu(new RoboMenu(activity));
        assertFalse(grid.isEditMode());
    }

    @Test
    public void draggedOrderComesBackOnTheNextLaunch() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        List<String> expected = dragAcrossTwoCells(controller.get());
        // A stopped app's process may be killed with no onDestroy.
        controller.pause().stop();

        Robolectric.buildActivity(Main.class).setup();
        assertEquals(expected, identifiers());
    }

    @Test
    public void versionChangeMergesTheSavedOrderWithThePlist() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        List<String> saved = identifiers();
        // Because the first entry is removed from elements before the app stops, the saved order
        // lacks it. Storing versionName 0.9 makes the next launch see a version change. The merged
        // list must keep the saved order and append the missing plist entry after it.
        String added = saved.remove(0);
        Main.MainFragment.elements.remove(0);
        controller.pause().stop().destroy();
        controller.get().getSharedPreferences(controller.get().getPackageName(), Context.MODE_PRIVATE)
                .edit().putString("versionName", "0.9").commit();

        Robolectric.buildActivity(Main.class).setup();
        List<String> merged = identifiers();
        assertEquals(saved, merged.subList(0, saved.size()));
        assertEquals(added, merged.get(saved.size()));
    }

    @Test
    public void versionChangeSkipsSavedSoundsTheNewPlistDropped() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        List<String> saved = identifiers();
        HashMap<String, String> dropped = new HashMap<>();
        dropped.put("identifier", "dropped");
        // An identifier the plist lacks is placed first in the order that gets saved. The merged
        // list must keep the original size, with the first n-1 saved identifiers shifted one place
        // to the right.
        Main.MainFragment.elements.add(0, dropped);
        controller.pause().stop().destroy();
        controller.get().getSharedPreferences(controller.get().getPackageName(), Context.MODE_PRIVATE)
                .edit().putString("versionName", "0.9").commit();

        Robolectric.buildActivity(Main.class).setup();
        List<String> merged = identifiers();
        assertEquals(saved.size(), merged.size());
        assertEquals(saved.subList(0, saved.size() - 1), merged.subList(1, merged.size()));
    }
}
