package com.fenrevik;

import android.content.Context;
import android.preference.PreferenceManager;

final class DisplayUtils {
    /**
     * The setting that turns adaptive grid columns off; they are on until it is.
     */
    static final String PREF_ADAPTIVE_COLUMNS = "adaptive_columns";

    static boolean isAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ADAPTIVE_COLUMNS, true);
    }

    /**
     * The grid's reference width in pixels; divided by the span count it gives the target column
     * width.
     */
    static int getGridWidth(Context context) {
        // Rounded to whole pixels for this screen's density. For example, 960 px over 3 spans
        // gives 320 px columns.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
