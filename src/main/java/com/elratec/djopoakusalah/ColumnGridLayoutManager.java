package com.elratec.djopoakusalah;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that dynamically adjusts its number of columns
 * based on the parent's width and a desired resource.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the layout manager doesn't keep a detached view alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * Mirrors the superclass value through the setSpanCount override, so it always holds the last
     * count that was applied.
     */
    protected int spanCount;

    /**
     * The count given to the constructor, from which every computed count starts.
     */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super (context, spanCount);

        this.baseSpanCount = spanCount;

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the number of grid spans needed for a supplied width and desired
     * column width, attempting to scale up for large screens if necessary.
     *
     * @param columnCount default number of columns to use
     * @return the number of grid spans needed
     */
    protected final int computeSpanCount(int columnCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }

        // Attempt to scales number of columns up as a function of screen width
        // (and keep the larger grid item sizes that a smaller span count
        // implies):
        int displayWidth = recyclerView.getWidth();
        // Before the first layout the width is 0, and dividing by the column count would give
        // meaningless widths.
        if (displayWidth == 0) {
            // The width is not known yet, so compute the span count again
            // once the view has been laid out.
            ViewTreeObserver viewTreeObserver =
                    recyclerView.getViewTreeObserver();
            // A new listener is added on each call while the width is 0; each one removes itself
            // after it runs once.
            viewTreeObserver.addOnGlobalLayoutListener(
                    new LayoutListener(recyclerView));

            return columnCount;
        }

        Context context = recyclerView.getContext();

        boolean sw600 = DisplayUtils.isLargeScreen (context);

        if (sw600) {
            // Upper bound on the number of column counts tried.
            int maxColumns = 9;

            // Compute the desired width of a single column:
            int desiredColumnWidth = DisplayUtils.getDesiredTotalWidth (context) / columnCount;

            int validColumnCount = columnCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // Tries counts from columnCount up to columnCount+8 and keeps the one whose width is
            // closest to the desired width. With a display width of 2000 and a desired width of
            // 400: 3 gives 666, 4 gives 500, 5 gives 400 (a difference of 0), 6 gives 333, so it
            // stops early and returns 5.
            for (int i = 0; i < maxColumns; ++i) {
                int count = columnCount + i;
                int columnWidth = displayWidth/count;
                int diff = Math.abs (columnWidth - desiredColumnWidth);
                // On a tie the smaller count is kept.
                if (diff < minDiff) {
                    minDiff = diff;
                    validColumnCount = count;
                } else if (diff > lastDiff) {
                    // For more efficiency, we exit early since we're no
                    // longer getting closer.
                    return validColumnCount;
                }

                lastDiff = diff;
            }

            return validColumnCount;
        }

        return columnCount;
    }

    @Override
    public void onAttachedToWindow (RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        // Starts from the constructor's count, so attaching the view again gives the same count.
        setSpanCount(computeSpanCount(this.baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow (RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow (recyclerView, recycler);

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount (int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * A handler containing the logic we need to review the column count of
     * the adapter if the column widths weren't immediately available when the
     * adapter was first instantiated -- delayed because the display bounds
     * aren't available till the view is fully laid out.
     */
    protected final class LayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            // This listener only needs to run once, so remove it with the
            // method available on this platform level.
            if (android.os.Build.VERSION.SDK_INT <
                    android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager =
                    (GridLayoutManager)recyclerView.getLayoutManager();
            // Uses the outer class's base count and whatever layout manager the view has at that
            // moment, which must be a GridLayoutManager or the cast fails.
            gridLayoutManager.setSpanCount (computeSpanCount (baseSpanCount));
        }
    }

}
