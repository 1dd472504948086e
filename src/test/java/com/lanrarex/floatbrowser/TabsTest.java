/*
 * Tests tab handling through clicks on the overlay. The first test adds a tab, switches to the
 * first tab and moves the active marker, then minimizes by tapping the active tab. The second test
 * closes tabs: an inactive one, then the active one with a right neighbour, then the active one
 * without one. Finally it closes the last tab, which removes the overlay and stops the service.
 */
package com.lanrarex.floatbrowser;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tabs: adding, switching and closing them. */
public class TabsTest extends AppTest {

    /**
     * Looks up a view by id inside the tab strip's entry at that index.
     */
    private View tabButton(int index, int id) {
        return tabStrip().getChildAt(index).findViewById(id);
    }

    @Test
    public void addSwitchAndMinimizeFromActiveTab() {
        spawn();
        overlay().findViewById(R.id.add_tab).performClick();
        assertEquals(2, tabStrip().getChildCount());
        assertEquals(1, activeTab());
        assertTrue(shown(R.id.tab_start_view));

        // Tapping an inactive tab's image switches to it.
        tabButton(0, R.id.tab_image).performClick();
        assertEquals(0, activeTab());
        assertEquals(View.VISIBLE, tabButton(0, R.id.tab_active_view).getVisibility());
        assertEquals(View.GONE, tabButton(1, R.id.tab_active_view).getVisibility());
        // Layout runs only once the looper idles, so the width check must come after this.
        idle();
        assertTrue("the marker has room", tabButton(0, R.id.tab_active_view).getWidth() > 0);

        // Tapping the active tab's image minimizes instead.
        tabButton(0, R.id.tab_image).performClick();
        idle();
        assertFalse(expanded());
    }

    @Test
    public void closingPicksRightNeighbourElseLeftAndLastTabEndsBrowser() {
        spawn();
        overlay().findViewById(R.id.add_tab).performClick();
        overlay().findViewById(R.id.add_tab).performClick();
        overlay().findViewById(R.id.add_tab).performClick();
        // After three adds, tabs A, B, C and D are open and D, at index 3, is active.
        View fourth = contents().getChildAt(3);
        tabButton(0, R.id.tab_close_button).performClick();
        assertEquals("closing an inactive tab keeps the active one", fourth, contents().getChildAt(activeTab()));
        // B is now at index 0 and, being inactive, its content is hidden.
        assertEquals(View.GONE, contents().getChildAt(0).getVisibility());
        tabButton(1, R.id.tab_image).performClick();

        // Closes C, the active tab; D, its right neighbour, becomes active.
        tabButton(1, R.id.tab_close_button).performClick();
        assertEquals(2, tabStrip().getChildCount());
        assertEquals(fourth, contents().getChildAt(activeTab()));

        // Closes D, which has no right neighbour, so B on its left, now index 0, becomes active.
        tabButton(1, R.id.tab_close_button).performClick();
        assertEquals(0, activeTab());

        tabButton(0, R.id.tab_close_button).performClick();
        assertNull(overlay());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
