/*
 * Exercises three of the app's custom views on a Robolectric activity: the column count
 * ColumnGridLayoutManager picks from a laid-out width and the preference that turns it off,
 * SlidingPanel's show and hide with and without animation, and the title binding of
 * CustomCheckboxPreference. Each test builds its views by hand inside the activity from setUp.
 * Each then drains the main looper through idle so that queued layout and animation work has run
 * before it asserts.
 */
package com.fenrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so content views set on it
        // are attached to a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void idle() {
        // Runs the tasks queued on the main looper, such as layout passes, without moving the
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays a grid out 1000 pixels wide with 4 as the example count and reads the count. It then
     * detaches and reattaches the grid at the same size and requires the same count, so a second
     * attachment must not change the result.
     */
    private int spanCountOfAGridAsWideAsTheExample() {
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        grid.setLayoutManager(layoutManager);
        // Fixed 1000 by 100 layout params give a known width whatever the test screen size is.
        activity.setContentView(grid, new ViewGroup.LayoutParams(1000, 100));
        idle();
        int spanCount = layoutManager.getSpanCount();
        // Reattached, as on rotation, the grid works its count out from the same base.
        activity.setContentView(new View(activity));
        activity.setContentView(grid, new ViewGroup.LayoutParams(1000, 100));
        idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    @Test
    public void gridColumnsAdaptToTheLaidOutWidthUnlessTurnedOff() {
        // With adaptive columns on, the 1000-pixel width yields 5 columns from a base of 4; with
        // the preference set to false, the base of 4 is kept unchanged.
        assertEquals(5, spanCountOfAGridAsWideAsTheExample());
        // commit writes synchronously, so the next layout already sees the preference.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(DisplayUtils.PREF_ADAPTIVE_COLUMNS, false).commit();
        assertEquals(4, spanCountOfAGridAsWideAsTheExample());
    }

    @Test
    public void slidingPanelShowsAtTheBottomAndSlidesOut() {
        RelativeLayout parent = new RelativeLayout(activity);
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build());
        panel.addView(new TextView(activity), new LinearLayout.LayoutParams(100, 200));
        // Starting hidden means the first slide must make the panel visible itself.
        panel.setVisibility(View.GONE);
        parent.addView(panel);
        activity.setContentView(parent);

        panel.slide(true, true);
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // The panel must end up aligned to the parent's bottom edge rather than left where
        // RelativeLayout would place it by default.
        assertEquals(parent.getHeight(), panel.getBottom());

        // Hiding with animation keeps the panel VISIBLE until the 500 ms animation has run, and
        // only then sets it GONE.
        panel.slide(false, true);
        assertEquals(500, panel.getAnimation().getDuration());
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());
        // Hiding a panel that is already hidden starts no animation.
        panel.slide(false, true);
        assertNull(panel.getAnimation());

        // With false as the second argument, the visibility switches at once in either direction
        // and no animation is attached.
        panel.slide(true, false);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNull(panel.getAnimation());
        panel.slide(false, false);
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(panel.getAnimation());
    }

    @Test
    public void checkboxPreferenceTitleWrapsOverSeveralLines() {
        LinearLayout item = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts single-line so that the assertion shows the preference's binding
        // cleared it.
        title.setSingleLine(true);
        item.addView(title);
        activity.setContentView(item);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "A long title that wraps").build());

        // Binding must both clear the single-line flag and put in the title text that came from
        // the attribute set.
        preference.onBindViewHolder(new PreferenceViewHolder(item));
        assertFalse(title.isSingleLine());
        assertEquals("A long title that wraps", title.getText().toString());
    }
}
