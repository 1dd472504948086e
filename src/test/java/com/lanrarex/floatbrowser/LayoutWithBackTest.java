package com.lanrarex.floatbrowser;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 15: AbsoluteLayoutWithBack reports Back to its listener and swallows it. */
@RunWith(RobolectricTestRunner.class)
public class LayoutWithBackTest {

    @Test
    public void backIsReportedAndSwallowedOtherKeysAreNot() {
        AbsoluteLayoutWithBack layout = new AbsoluteLayoutWithBack(RuntimeEnvironment.getApplication());
        final int[] backs = {0};
        layout.setOnEventListener(new AbsoluteLayoutWithBack.OnEventListener() {
            @Override
            public void onBackPressed() {
                backs[0]++;
            }

            @Override
            public void onResumeFocus() {
            }
        });
        assertTrue(layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, backs[0]);
        assertFalse(layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(1, backs[0]);
    }
}
