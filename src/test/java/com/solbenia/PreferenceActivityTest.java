/*
 * Exercises PreferenceActivity, which fills a LinearLayout with a three-level tree of categories
 * from the server and lets the member tick, clear and apply them. open builds the activity with an
 * "inside" extra and waits until the three top categories are in the tree. The other helpers reach
 * a checkbox by position: a top category, a sub row in its linear_scroll, and an item in that sub
 * row's linear_scroll_third. One test applies from inside the app and reopens to find the saved
 * ticks; the other checks how ticks spread down and up the tree, the two-category minimum, and
 * clearing.
 */
package com.solbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratra.group.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The preferred categories: the tree from the server, ticking, clearing and applying. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.login();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void memberAppliesCategoriesFromInsideTheApp() throws Exception {
        // With inside set to "1", the top apply button is visible and the bottom button reads
        // APPLY.
        PreferenceActivity preferences = open("1");
        LinearLayout tree = tree(preferences);
        assertEquals(View.VISIBLE, preferences.findViewById(R.id.btn_apply_top).getVisibility());
        assertEquals("APPLY", ((TextView) preferences.findViewById(R.id.btn_view_deal)).getText().toString());
        assertEquals("Fashion", ((TextView) tree.getChildAt(1).findViewById(R.id.textViewName)).getText().toString());

        // Ticking two top categories meets the minimum, so applying goes ahead and starts
        // MainActivity.
        topBox(tree, 1).setChecked(true);
        topBox(tree, 2).setChecked(true);
        preferences.findViewById(R.id.btn_apply_top).performClick();
        Intent main = LoginActivityTest.waitForStart(preferences, MainActivity.class);
        // The flags must equal exactly FLAG_ACTIVITY_CLEAR_TOP, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        // Applying sets the session position to "1".
        assertEquals("1", LoginActivityTest.session().getPosition());
        assertTrue(preferences.isFinishing());

        // The server keeps what was applied: the next opening shows it ticked.
        preferences = open("current_deal");
        tree = tree(preferences);
        assertFalse(topBox(tree, 0).isChecked());
        assertTrue(topBox(tree, 1).isChecked());
        assertTrue(topBox(tree, 2).isChecked());
        // Clicking a category's linearFirst row shows its sub rows; the first sub of category 1 is
        // ticked from what was saved.
        tree.getChildAt(1).findViewById(R.id.linearFirst).performClick();
        assertTrue(subBox(tree, 1, 0).isChecked());
        preferences.findViewById(R.id.btn_view_deal).performClick();
        final PreferenceActivity current = preferences;
        // current is a final copy because the lambda needs an effectively final variable, and
        // preferences was reassigned.
        AppHost.waitFor(() -> current.isFinishing());
        // With inside set to current_deal, the bottom button only finishes the screen and starts
        // nothing.
        assertNull(shadowOf(preferences).getNextStartedActivity());
    }

    /** Ticks go down to every child and come back up as "any child ticked"; clear unticks all. */
    @Test
    public void tickingCascadesThroughTheTree() throws Exception {
        PreferenceActivity preferences = open("0");
        LinearLayout tree = tree(preferences);
        View food = tree.getChildAt(0);
        food.findViewById(R.id.linearFirst).performClick();
        assertEquals(View.VISIBLE, food.findViewById(R.id.linear_scroll).getVisibility());
        // The first category has two sub rows, and they start unticked.
        assertEquals(2, ((ViewGroup) food.findViewById(R.id.linear_scroll)).getChildCount());
        assertFalse(subBox(tree, 0, 0).isChecked());

        // Ticking a top box ticks both of its subs; opening sub 0 through linearSecond shows its
        // two items, ticked as well.
        topBox(tree, 0).setChecked(true);
        assertTrue(subBox(tree, 0, 0).isChecked());
        assertTrue(subBox(tree, 0, 1).isChecked());
        sub(tree, 0, 0).findViewById(R.id.linearSecond).performClick();
        assertTrue(itemBox(tree, 0, 0, 0).isChecked());
        assertTrue(itemBox(tree, 0, 0, 1).isChecked());

        // A sub stays ticked while any of its items is ticked; it clears only when the second item
        // is unticked too.
        itemBox(tree, 0, 0, 0).setChecked(false);
        assertTrue(subBox(tree, 0, 0).isChecked());
        itemBox(tree, 0, 0, 1).setChecked(false);
        assertFalse(subBox(tree, 0, 0).isChecked());
        // The top box stays ticked while sub 1 is still ticked. Unticking sub 1 leaves no ticked
        // child, so it clears, and ticking sub 1 again restores it.
        assertTrue(topBox(tree, 0).isChecked());
        subBox(tree, 0, 1).setChecked(false);
        assertFalse(topBox(tree, 0).isChecked());
        subBox(tree, 0, 1).setChecked(true);
        assertTrue(topBox(tree, 0).isChecked());

        // One top category is too few.
        preferences.findViewById(R.id.btn_view_deal).performClick();
        // The minimum message appears in a custom dialog's message TextView, not as an AlertDialog
        // message, so it is read through ShadowDialog.
        assertEquals("Please select at least two categories you are interested in so you only get information you want to receive.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        topBox(tree, 2).setChecked(true);
        // With categories 0 and 2 ticked, clear unticks all three top boxes and starts nothing.
        preferences.findViewById(R.id.clear).performClick();
        for (int i = 0; i < 3; i++)
            assertFalse(topBox(tree, i).isChecked());
        assertNull(shadowOf(preferences).getNextStartedActivity());
    }

    // ---- helpers

    private static PreferenceActivity open(String inside) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class).putExtra("inside", inside);
        PreferenceActivity preferences = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        final LinearLayout tree = tree(preferences);
        // The tree fills after the server answers, so the wait holds only once exactly three top
        // rows are present.
        AppHost.waitFor(() -> tree.getChildCount() == 3);
        return preferences;
    }

    private static LinearLayout tree(PreferenceActivity preferences) {
        return (LinearLayout) preferences.findViewById(R.id.linear_ListView);
    }

    static CheckBox topBox(LinearLayout tree, int category) {
        // Returns the checkbox of the top row at the given position; it is package-private rather
        // than private.
        return (CheckBox) tree.getChildAt(category).findViewById(R.id.checkBox);
    }

    private static View sub(LinearLayout tree, int category, int sub) {
        // Returns a sub row by position from inside its category's linear_scroll.
        return ((ViewGroup) tree.getChildAt(category).findViewById(R.id.linear_scroll)).getChildAt(sub);
    }

    private static CheckBox subBox(LinearLayout tree, int category, int sub) {
        return (CheckBox) sub(tree, category, sub).findViewById(R.id.checkBox);
    }

    private static CheckBox itemBox(LinearLayout tree, int category, int sub, int item) {
        // Returns an item row by position from the sub row's linear_scroll_third.
        View row = ((ViewGroup) sub(tree, category, sub).findViewById(R.id.linear_scroll_third)).getChildAt(item);
        return (CheckBox) row.findViewById(R.id.checkBox);
    }
}
