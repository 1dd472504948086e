/*
 * Drives the launcher activity and the service's spawn commands through AppTest's helpers, which
 * hand intents to the service and idle the main looper. Depending on the overlay grant, the
 * launcher either opens the permission settings or starts the service and finishes. Without the
 * grant, the service refuses to spawn and stops. Once a browser exists, a spawn intent first only
 * expands a minimized browser; later ones add tabs.
 */
package com.lanrarex.floatbrowser;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen and the start of the floating browser. */
public class LaunchTest extends AppTest {

    @Test
    public void launcherWithoutPermissionOpensOverlaySettings() {
        // Overrides the grant that AppTest's setup gives, so the activity stays open and starts no
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<PopupPermissionsActivity> activity =
                Robolectric.buildActivity(PopupPermissionsActivity.class).setup();
        assertFalse(activity.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        activity.get().findViewById(R.id.got_it).performClick();
        // The Got it button opens the system screen for drawing over other apps, pointed at this
        // package by a package: URI.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.lanrarex.floatbrowser", settings.getDataString());
    }

    @Test
    public void launcherWithPermissionStartsBrowserAndFinishes() {
        ActivityController<PopupPermissionsActivity> activity =
                Robolectric.buildActivity(PopupPermissionsActivity.class).setup();
        assertTrue(activity.get().isFinishing());
        // The launcher's own start intent is handed on, so the service starts exactly as the
        // launcher asked.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PopupAppService.SPAWN_POPUP_APPS_ACTION, started.getAction());

        hand(started);
        assertTrue(expanded());
        // One tab, showing its start view rather than a page.
        assertEquals(1, tabStrip().getChildCount());
        assertTrue(shown(R.id.tab_start_view));
        assertFalse(shown(R.id.tab_browse_view));
        // The service runs in the foreground with a notification titled with the app name that
        // tells the user to tap to view.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Floating Browser", shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.tap_to_view), shadowOf(notification).getContentText());
    }

    @Test
    public void spawnWithoutPermissionOpensLauncherAndStops() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the grant the service returns START_NOT_STICKY, opens the launcher for the
        // permission, stops itself and adds no window.
        assertEquals(Service.START_NOT_STICKY, hand(PopupAppService.SPAWN_NEW_TAB_ACTION));
        assertEquals(PopupPermissionsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(overlay());
    }

    @Test
    public void spawnExpandsMinimizedBrowserAndOpensUrlInNewTab() {
        spawn();
        // Idling after the click lets the minimize animation finish before the handle is checked.
        overlay().findViewById(R.id.minimize).performClick();
        idle();
        assertFalse(expanded());
        assertEquals(View.VISIBLE, overlay().findViewById(R.id.handle).getVisibility());

        // The first spawn while minimized only expands: no tab is added for the URL extra.
        hand(new Intent(PopupAppService.SPAWN_NEW_TAB_ACTION)
                .putExtra(PopupAppService.SPAWN_TAB_URL_STRING_EXTRA, "http://a.example/"));
        assertTrue(expanded());
        assertEquals("a minimized browser only expands", 1, tabStrip().getChildCount());

        // Now that the browser is expanded, the same intent opens the URL in a new tab at index 1
        // and shows its page view.
        hand(new Intent(PopupAppService.SPAWN_NEW_TAB_ACTION)
                .putExtra(PopupAppService.SPAWN_TAB_URL_STRING_EXTRA, "http://a.example/"));
        assertEquals(2, tabStrip().getChildCount());
        assertEquals(1, activeTab());
        assertTrue(shown(R.id.tab_browse_view));
        assertEquals("http://a.example/", shadowOf((android.webkit.WebView) tab(R.id.tab_webview)).getLastLoadedUrl());
    }
}
