package com.elratec.djopoakusalah;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: a RecyclerView with a ColumnGridLayoutManager in a plain Activity on the screen that
 * -Dqualifiers describes, with -Dcolumns columns; prints the view's width and the span count.
 */
@RunWith(RobolectricTestRunner.class)
public class GridExample {

    @Test
    public void run() {
        // -Dqualifiers takes the Robolectric qualifier syntax, as in the @Config lines of
        // ColumnGridLayoutManagerTest.
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", ""));
        // A -Dcolumns value that is not a number throws NumberFormatException before anything is
        // laid out.
        int columns = Integer.parseInt(System.getProperty("columns", "3"));
        RecyclerView recyclerView = ColumnGridLayoutManagerTest.laidOut(columns);
        System.out.println("width " + recyclerView.getWidth() + "px, columns " + columns
                + ", span count " + ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }
}
