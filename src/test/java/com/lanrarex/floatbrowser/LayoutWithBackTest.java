package com.lanrarex.floatbrowser;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * AbsoluteLayoutWithBack reports a Back press once to its listener and swallows it, as the
 * overlay's layout, RelativeLayoutWithBack, does.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutWithBackTest {

    /** Counts the Back presses that either layout reports. */
    private static class Backs implements AbsoluteLayoutWithBack.OnEventListener, RelativeLayoutWithBack.OnEventListener {
        int count;

        @Override
        public void onBackPressed() {
            count++;
        }

        @Override
        public void onResumeFocus() {
        }
    }

    /** A press: the key down, then up. True when the layout swallowed both. */
    private static boolean pressBack(View layout) {
        boolean down = layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) && down;
    }

    @Test
    public void backIsReportedOncePerPressAndSwallowedOtherKeysAreNot() {
        AbsoluteLayoutWithBack layout = new AbsoluteLayoutWithBack(RuntimeEnvironment.getApplication());
        Backs backs = new Backs();
        layout.setOnEventListener(backs);
        assertTrue(pressBack(layout));
        assertEquals(1, backs.count);
        assertFalse(layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(1, backs.count);

        RelativeLayoutWithBack overlay = new RelativeLayoutWithBack(RuntimeEnvironment.getApplication());
        overlay.setOnEventListener(backs);
        assertTrue(pressBack(overlay));
        assertEquals(2, backs.count);
    }
}
