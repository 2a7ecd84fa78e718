/*
 * Stand-in for the Android support library's GridLayoutManager, which no registry here serves: it
 * keeps the span count, set through setSpanCount from the constructor as well.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Accepts any count, unlike the library, which throws IllegalArgumentException below 1.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
