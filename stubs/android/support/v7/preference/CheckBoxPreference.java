/*
 * Stand-in for the Android support library's CheckBoxPreference, which no registry here serves: it
 * reads its android:title and puts it into the bound item's android.R.id.title view.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public class CheckBoxPreference {
    private final CharSequence title;

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.title}, defStyleAttr, defStyleRes);
        title = array.getText(0);
        array.recycle();
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    /**
     * Binds only the title, unlike the library, which also binds the summary and checkbox.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
