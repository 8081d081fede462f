/*
 * Robolectric tests of two custom controls: a grid layout manager that picks its column count from
 * the list's width, and a checkbox preference whose title may wrap. showGrid builds a bare
 * activity and fills a RecyclerView with twelve fixed-height rows. It then sets the list's width
 * and idles the main looper, so layout has run before the tests read child positions. The
 * preference test hosts a one-preference fragment in an AppCompatActivity, then checks the title's
 * line limit and that a click on the row checks the box.
 */
package com.dranelix.LaguNoahMP3Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /** A list of a dozen 50 px rows in a ColumnGridLayoutManager of three columns. */
    private static RecyclerView showGrid(int width) {
        // setup() takes the activity through create, start and resume, so the content view set
        // below lands in a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // A fixed 50 px height makes row tops predictable: when three items share a line,
                // item 3 starts exactly 50 px below item 0.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        // The width is the only input that differs between the grid tests: MATCH_PARENT on the
        // phone screen, 2560 px on the tablet.
        activity.setContentView(list, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the pending measure and layout pass; without it the list would have no
        // laid-out children to read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void aPhoneKeepsTheDefaultColumns() {
        RecyclerView list = showGrid(ViewGroup.LayoutParams.MATCH_PARENT);
        assertEquals(3, ((ColumnGridLayoutManager)list.getLayoutManager()).getSpanCount());
        // Items 0 and 2 share a top, so the first three fill one row, and the next assertion puts
        // item 3 on the row below.
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(2).getTop());
        assertEquals(list.getChildAt(0).getTop() + 50, list.getChildAt(3).getTop());
    }

    /**
     * Screen 1280 px and default 3 give a target column width of 426. A list of 2560 px: 3 columns
     * are 853 wide, 4 are 640, 5 are 512, 6 are 426 and 7 are 365, so 6 is nearest.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void aTabletPicksTheColumnsNearestTheTargetWidth() {
        RecyclerView list = showGrid(2560);
        ColumnGridLayoutManager layoutManager = (ColumnGridLayoutManager)list.getLayoutManager();
        assertEquals(6, layoutManager.getSpanCount());
        // Items 0 and 5 share a top, so six items fill the first row.
        assertEquals(list.getChildAt(0).getTop(), list.getChildAt(5).getTop());
        // So wide that every try comes nearer: the search ends after its nine tries, at 3 + 8.
        list.layout(0, 0, 40000, 800);
        assertEquals(11, layoutManager.computeSpanCount(3));
    }

    /**
     * Public and static so the fragment manager can build it through its no-argument constructor.
     */
    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The screen is built in code and holds just the one preference, so it is the list's
            // first child.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("wrap");
            preference.setTitle("A title long enough that a single line could never hold all of it on a phone");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void aCheckboxPreferenceTitleWraps() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Settings settings = new Settings();
        // commitNow attaches the fragment at once, so onCreatePreferences has run; the idle then
        // lays out the list so getChildAt(0) exists.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View row = settings.getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        // Only the limit is checked: any maximum above one line passes, whatever the text actually
        // wraps to.
        assertTrue(title.getMaxLines() > 1);
        CustomCheckboxPreference preference = (CustomCheckboxPreference)settings.findPreference("wrap");
        // Clicking the row rather than the checkbox widget shows that the whole row toggles the
        // preference.
        row.performClick();
        assertTrue(preference.isChecked());
    }
}
