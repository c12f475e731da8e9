package com.elratec.djopoakusalah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    static ColumnGridLayoutManager laidOut(int columns) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, columns);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    /**
     * 1000px wide, a desired total of 360px for 3 columns, so 120px a column: 8 columns give 125px
     * (5 off), 7 give 142px and 9 give 111px.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1000dp-h800dp")
    public void largeScreenSettlesOnNearestColumnWidth() {
        assertEquals(8, laidOut(3).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw360dp-w640dp-h360dp")
    public void phoneKeepsGivenCount() {
        assertEquals(3, laidOut(3).getSpanCount());
    }
}
