/*
 * Lays out a RecyclerView under a ColumnGridLayoutManager on screens set by Robolectric qualifiers
 * and checks the resulting span count. laidOut is package-visible and static so GridExample can
 * reuse it, and it idles the main looper so that layout has run before the count is read.
 */
package com.elratec.djopoakusalah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Idling the main looper runs the layout passes that are still pending; reading the span count
     * before that would give the value set in the constructor.
     */
    static RecyclerView laidOut(int columns) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, columns));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    /**
     * 1000px wide, a desired total of 360px for 3 columns, so 120px a column: 8 columns give 125px
     * (5 off), 7 give 142px and 9 give 111px.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1000dp-h800dp")
    public void largeScreenSettlesOnNearestColumnWidth() {
        assertEquals(8, ((GridLayoutManager) laidOut(3).getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1000dp-h800dp")
    public void attachingAgainKeepsTheCount() {
        RecyclerView recyclerView = laidOut(3);
        Activity activity = (Activity) recyclerView.getContext();
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(8, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    /**
     * On this smaller screen the layout manager keeps the count it was given, 3, unchanged.
     */
    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp")
    public void phoneKeepsGivenCount() {
        assertEquals(3, ((GridLayoutManager) laidOut(3).getLayoutManager()).getSpanCount());
    }
}
