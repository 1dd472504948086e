/*
 * Covers how the floating window switches between the expanded tabs and the minimized handle, and
 * how dragging the handle moves, docks or closes the browser. Touches are sent straight to the
 * handle with view-local coordinates. Each step idles the looper so that animations and posted
 * work finish before the next assertion. The window's place and size are read from the overlay's
 * WindowManager layout params.
 */
package com.lanrarex.floatbrowser;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Minimizing and expanding, the handle's drag, and the service commands. */
public class OverlayTest extends AppTest {

    /**
     * Minimizes with the button and checks that it took effect, so each drag starts from a shown
     * handle.
     */
    private void minimize() {
        overlay().findViewById(R.id.minimize).performClick();
        idle();
        assertFalse(expanded());
    }

    /**
     * Dispatches one touch at view-local coordinates with zero event times, then idles.
     */
    private void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle();
    }

    private View handle() {
        return overlay().findViewById(R.id.handle);
    }

    /** Presses the handle at its centre and drags it into sight of the zones. */
    private void startDrag() {
        minimize();
        // Down at (28, 263), then a move to (100, 200); the handle's translationX becomes 100 − 28
        // = 72.
        touch(handle(), MotionEvent.ACTION_DOWN, 28, 263);
        touch(handle(), MotionEvent.ACTION_MOVE, 100, 200);
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) overlay().getLayoutParams();
    }

    @Test
    public void minimizeAndExpandEveryWay() {
        spawn();
        // A whole Back press, down then up, minimizes the browser.
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(expanded());
        // A down and an up 1 px apart act as a tap that expands, not as a drag.
        touch(handle(), MotionEvent.ACTION_DOWN, 28, 263);
        touch(handle(), MotionEvent.ACTION_UP, 29, 263);
        assertTrue("a tap on the handle expands", expanded());

        // The broadcast sent when the Home key closes system dialogs also minimizes.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertFalse("home minimizes", expanded());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent, handed to the service, expands the browser
        // again.
        hand(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(expanded());

        // A click on the overlay outside the tabs minimizes.
        overlay().performClick();
        idle();
        assertFalse("a tap outside the tabs minimizes", expanded());
    }

    @Test
    public void handleFollowsFingerParksAtEdgeAndRelaysOutOnConfigurationChange() {
        spawn();
        startDrag();
        // During the drag the close zone and the left dock zone are shown.
        assertEquals(72f, handle().getTranslationX(), 0f);
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.close_zone).getVisibility());
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.dock_zone_left).getVisibility());

        // At x 310 the handle shows its docked image and sits at translationX 300.
        touch(handle(), MotionEvent.ACTION_MOVE, 310, 100);
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.handle_docked).getVisibility());
        assertEquals(300f, handle().getTranslationX(), 0f);

        // Moving back in to x 200 restores the free image.
        touch(handle(), MotionEvent.ACTION_MOVE, 200, 100);
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.handle_free).getVisibility());
        // On release the zones hide and the window moves to the handle's place: x 172, that is 200
        // − 28, and y 72. The window narrows to the 56 px handle.
        touch(handle(), MotionEvent.ACTION_UP, 200, 100);
        assertEquals(View.GONE, overlay().findViewById(R.id.close_zone).getVisibility());
        assertEquals(172, window().x);
        assertEquals(72, window().y);
        assertEquals(56, window().width);

        // A configuration change lays the window out again, at x 0 and y 235.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertEquals(0, window().x);
        assertEquals(235, window().y);
    }

    @Test
    public void droppingOnCloseZoneEndsBrowser() {
        spawn();
        startDrag();
        // Over the close zone the device vibrates for 200 ms and the free image gets a colour
        // filter.
        touch(handle(), MotionEvent.ACTION_MOVE, 160, 386);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        assertNotNull(((ImageView) overlay().findViewById(R.id.handle_free)).getColorFilter());

        // Releasing on the close zone removes the overlay window and stops the service.
        touch(handle(), MotionEvent.ACTION_UP, 160, 386);
        assertNull(overlay());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void droppingOnDockZoneDocksAndTouchOnStripExpands() {
        spawn();
        startDrag();
        // Dropping at x 24 on the left dock zone turns the window into a 24 px strip at x 0 and
        // shows a toast with a custom view.
        touch(handle(), MotionEvent.ACTION_MOVE, 24, 230);
        touch(handle(), MotionEvent.ACTION_UP, 24, 230);
        assertEquals(24, window().width);
        assertEquals(0, window().x);
        assertNotNull(ShadowToast.getLatestToast().getView());

        // A touch on the strip's swipe reader expands the browser out of the dock.
        touch(overlay().findViewById(R.id.dock_swipe_reader), MotionEvent.ACTION_DOWN, 5, 5);
        idle();
        assertTrue(expanded());

        minimize();
        // After another minimize, a tap at a different point, (28, 28), still expands.
        touch(handle(), MotionEvent.ACTION_DOWN, 28, 28);
        touch(handle(), MotionEvent.ACTION_UP, 28, 28);
        assertTrue("a later tap on the handle expands", expanded());
    }

    @Test
    public void serviceCommands() {
        // An intent without an action is kept sticky; an unknown action returns START_NOT_STICKY.
        assertEquals(Service.START_STICKY, hand(new Intent()));
        assertEquals("unknown actions", Service.START_NOT_STICKY, hand("com.lanrarex.breakingbadhabits.UNKNOWN"));
        spawn();
        minimize();
        // CHANGE_TAB expands a minimized browser and loads the URL extra in the active tab.
        hand(new Intent(PopupAppService.CHANGE_TAB_ACTION)
                .putExtra(PopupAppService.CHANGE_TAB_URL_STRING_EXTRA, "http://a.example/"));
        assertTrue(expanded());
        assertEquals("http://a.example/", shadowOf((WebView) tab(R.id.tab_webview)).getLastLoadedUrl());

        // The new tab's start view is built before the bookmark exists; BOOKMARKS_CHANGED
        // refreshes its list so that the one row appears.
        overlay().findViewById(R.id.add_tab).performClick();
        DatabaseEditor.getInstance(app).addBookmark(new BookmarkModel("B", "http://b.example/", BookmarkModel.NO_ICON, 1));
        hand(PopupAppService.BOOKMARKS_CHANGED_ACTION);
        assertEquals(1, ((RecyclerView) tab(R.id.bookmark_view)).getChildCount());

        // CLOSE_ALL_TABS returns START_NOT_STICKY, removes the window and stops the service.
        assertEquals(Service.START_NOT_STICKY, hand(PopupAppService.CLOSE_ALL_TABS_ACTION));
        assertNull(overlay());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
