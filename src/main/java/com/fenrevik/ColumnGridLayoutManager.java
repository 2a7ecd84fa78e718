/*
 * Grid layout manager that can widen the column count to fit the RecyclerView's width.
 * setSpanCount records the requested count in spanCount. On attach, and again after the first
 * layout if the width was still 0, computeSpanCount derives a new count from that base and passes
 * it straight to the superclass, leaving spanCount as requested. The view is held only weakly and
 * is cleared on detach.
 */
package com.fenrevik;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
        extends GridLayoutManager {
    /**
     * Weak so the manager does not keep the view alive. It is empty whenever the manager is not
     * attached, and computeSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView>
            recyclerViewRef = new WeakReference<>(null);
    /**
     * The span count asked for through setSpanCount, used as the base when the count is
     * recomputed; a computed count goes to the layout alone.
     */
    protected int spanCount;
    public ColumnGridLayoutManager(
            Context context,
            int spanCount
    ) {
        super(context, spanCount);
    }
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            int rvWidth;
            int candidateSpanCount;
            // Before the first layout the width is 0, so the count stays as given for now and a
            // one-shot listener recomputes it once layout has happened.
            if ((rvWidth = rv.getWidth()) == 0) {
                final ViewTreeObserver vto = rv.getViewTreeObserver();
                final ViewTreeObserver.OnGlobalLayoutListener
                        vtolistener = new SpanCountUpdater(rv);
                vto.addOnGlobalLayoutListener(vtolistener);
                return spanCount;
            }
            Context context = rv.getContext();
            if (DisplayUtils.isAdaptiveColumns(context)) {
                final int GRID_SPAN_COUNT_COMPUTE_MAX_COL = 8;
                // target column width for the requested span count
                int step = DisplayUtils.getGridWidth(context) / spanCount;
                // Tries spanCount, spanCount+1, up to spanCount+8, keeping the count whose column
                // width rvWidth/candidate is closest to step, and stops as soon as the gap grows.
                // Example: width 1000, grid width 600 and spanCount 3 give step 200; candidates 3,
                // 4 and 5 give gaps 133, 50 and 0, then 6 gives 34, which is larger, so 5 is
                // returned.
                int grid_span_count_compute_best_variation = Integer.MAX_VALUE;
                int grid_span_count_compute_previous_variation = Integer.MAX_VALUE;
                int i = 0;
                do {
                    if (i > GRID_SPAN_COUNT_COMPUTE_MAX_COL) {
                        break;
                    }
                    candidateSpanCount = spanCount + i;
                    int grid_span_count_compute_variation =
                            Math.abs(rvWidth / candidateSpanCount - step);
                    if (grid_span_count_compute_variation < grid_span_count_compute_best_variation) {
                        newSpanCount = candidateSpanCount;
                        grid_span_count_compute_best_variation = grid_span_count_compute_variation;
                    } else if (grid_span_count_compute_variation > grid_span_count_compute_previous_variation) {
                        return newSpanCount;
                    }
                    ++i;
                    grid_span_count_compute_previous_variation = grid_span_count_compute_variation;
                } while (true);
                return newSpanCount;
            }
        }
        return newSpanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        recyclerViewRef = new WeakReference<>(rv);
        super.setSpanCount(computeSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(rv, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the superclass directly so the field keeps the requested base. Going through
            // setSpanCount would store the computed count, and each later recompute would then
            // start from it.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
