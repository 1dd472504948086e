package com.lanrarex.floatbrowser;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the service as Android would: intents handed to onStartCommand, the main looper idled
 * so that animations and posted replies run. Tests reach the app through its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<PopupAppService> controller;
    protected PopupAppService service;
    private int startId;

    @Before
    public void grantOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Robolectric closes the database between tests, while the app's singleton outlives them.
        Field instance = DatabaseEditor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopService() {
        if (service != null && !shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
        }
    }

    /** Serves on this machine, for each request, the body that reply makes of its decoded query. */
    protected HttpServer serve(Function<String, byte[]> reply) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.apply(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    protected int hand(String action) {
        return hand(new Intent(action));
    }

    protected int hand(Intent intent) {
        intent.setClass(app, PopupAppService.class);
        if (controller == null) {
            controller = Robolectric.buildService(PopupAppService.class, intent).create();
            service = controller.get();
        }
        int result = service.onStartCommand(intent, 0, ++startId);
        idle();
        return result;
    }

    /** Starts the browser and lets its expand animation finish. */
    protected void spawn() {
        hand(PopupAppService.SPAWN_POPUP_APPS_ACTION);
    }

    /** Hands the service the intents the app itself started since the last call. */
    protected void deliverStartedServices() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            hand(i);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(WindowManager.class);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    protected RelativeLayoutWithBack overlay() {
        for (View v : windows()) {
            if (v instanceof RelativeLayoutWithBack) {
                return (RelativeLayoutWithBack) v;
            }
        }
        return null;
    }

    protected boolean expanded() {
        return overlay().findViewById(R.id.tabs_holder).getVisibility() == View.VISIBLE
                && overlay().findViewById(R.id.handle).getVisibility() == View.GONE;
    }

    protected ViewGroup tabStrip() {
        return overlay().findViewById(R.id.tabs_container);
    }

    protected ViewGroup contents() {
        return overlay().findViewById(R.id.content_container);
    }

    /** The index of the tab whose content is shown, or -1. */
    protected int activeTab() {
        for (int i = 0; i < contents().getChildCount(); i++) {
            if (contents().getChildAt(i).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    /** A view of the active tab's content. */
    protected <T extends View> T tab(int id) {
        return contents().getChildAt(activeTab()).findViewById(id);
    }

    /** A finger's tap at the view's place on the overlay window, which only lands on it while it has room. */
    protected void touch(View view) {
        idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        overlay().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected boolean shown(int id) {
        return tab(id).getVisibility() == View.VISIBLE;
    }
}
