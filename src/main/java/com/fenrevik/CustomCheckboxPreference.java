/*
 * Checkbox preference that lets its title wrap over several lines instead of being held to one.
 */
package com.fenrevik;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title view, made multi-line so long titles wrap and are not cut off.
        TextView titleText = (TextView) holder.findViewById(android.R.id.title);
        // The change is skipped when the row has no view with that id. It runs after super has
        // bound the row, and again on every bind, because view holders are reused.
        if (titleText != null) {
            titleText.setSingleLine(false);
        }
    }
}
