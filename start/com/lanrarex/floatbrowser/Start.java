package com.lanrarex.floatbrowser;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its Android host here, as a phone's launcher would.
 * It opens PopupPermissionsActivity with the overlay permission granted, hands every intent that
 * the app starts on to PopupAppService (Android's part) and prints what the screen holds. An
 * optional URL argument is handed to the running service as the spawn action's URL extra. Lines
 * on a piped standard input are the user's touches: "type TEXT", "go", "tap ID [N]" and "hold ID
 * [N]" (a tap or long press on the N-th shown view with that id, brought into sight in its scroller
 * first), "drag X Y" (the handle to that screen point), "pick N" (a suggestion row), "menu ITEM"
 * (an item of the open popup menu) and "back". Robolectric's WebView fetches nothing, so the start
 * also stands in for the page engine: it reports each new load as finished, with the URL as the
 * page's title.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox, so the URL goes there as a property.
        if (args.length > 0) {
            System.setProperty("start.url", args[0]);
        }
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PopupAppService> service;
    private int startId;
    private final Map<View, String> reported = new HashMap<>();
    private int toasts;

    @Test
    public void run() throws Exception {
        // The user has allowed drawing over other apps in the system settings.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(PopupPermissionsActivity.class).setup();
        deliver();
        if (System.getProperty("start.url") != null) {
            hand(new Intent(PopupAppService.SPAWN_POPUP_APPS_ACTION)
                    .putExtra(PopupAppService.SPAWN_TAB_URL_STRING_EXTRA, System.getProperty("start.url")));
            deliver();
        }
        print();
        if (System.console() == null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("> " + line);
                act(line.trim().split(" ", 2));
                deliver();
                print();
            }
        }
    }

    private void act(String[] words) {
        if (windows().isEmpty()) {
            System.out.println("no overlay window to touch");
            return;
        }
        View window = windows().get(0);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type":
            case "go":
                EditText urlBar = (EditText) shown(window, "url_bar", 0);
                if (urlBar == null) {
                    System.out.println("no URL bar is shown: tap page_title first");
                    return;
                }
                if (words[0].equals("type")) {
                    urlBar.setText(rest);
                } else {
                    urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
                }
                break;
            case "tap":
            case "hold":
                // A finger on the view's centre, lifted at once or after a long press.
                String[] idAndIndex = rest.split(" ");
                View touched = shown(window, idAndIndex[0], idAndIndex.length > 1 ? Integer.parseInt(idAndIndex[1]) : 0);
                if (touched == null) {
                    System.out.println("nothing shown with that id");
                    return;
                }
                // A user swipes a strip or list that holds the view until it shows, then touches it.
                touched.requestRectangleOnScreen(new Rect(0, 0, touched.getWidth(), touched.getHeight()), true);
                idle(100);
                int[] at = new int[2];
                touched.getLocationInWindow(at);
                float x = at[0] + touched.getWidth() / 2f;
                float y = at[1] + touched.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                idle(words[0].equals("tap") ? 50 : 1000);
                window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "drag":
                // The handle pressed, dragged to the screen point X Y in four moves, and released.
                View handle = shown(window, "handle", 0);
                if (handle == null) {
                    System.out.println("the handle is not shown");
                    return;
                }
                String[] to = rest.split(" ");
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                int[] from = new int[2];
                handle.getLocationInWindow(from);
                float fromX = params.x + from[0] + handle.getWidth() / 2f;
                float fromY = params.y + from[1] + handle.getHeight() / 2f;
                float toX = Float.parseFloat(to[0]);
                float toY = Float.parseFloat(to[1]);
                long start = SystemClock.uptimeMillis();
                handle.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
                for (int step = 1; step <= 4; step++) {
                    idle(100);
                    handle.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                            fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
                }
                idle(100);
                handle.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
                break;
            case "pick":
                ListView list = (ListView) shown(window, "suggestions_view", 0);
                list.performItemClick(null, Integer.parseInt(rest), 0);
                break;
            case "menu":
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(
                        menu.getMenu().findItem(app.getResources().getIdentifier(rest, "id", app.getPackageName())));
                break;
            case "back":
                // A press sends the key down, then up.
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default:
                System.out.println("unknown action: " + words[0]);
        }
        idle(1500);
    }

    // Android's part: each service intent goes to the service, each activity intent is reported,
    // and each new load in a tab's WebView is reported by the page engine.
    private void deliver() {
        destroyIfStopped();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            hand(intent);
        }
        for (View window : windows()) {
            List<View> webViews = new ArrayList<>();
            collect(window, R.id.tab_webview, webViews, false);
            for (View view : webViews) {
                ShadowWebView web = shadowOf((WebView) view);
                String url = web.getLastLoadedUrl();
                if (url != null && !url.equals(reported.put(view, url))) {
                    web.performSuccessfulPageLoadClientCallbacks();
                    web.getWebChromeClient().onReceivedTitle((WebView) view, url);
                }
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("opens activity: " + intent.getAction() + " " + intent.getDataString()
                    + " " + intent.getExtras());
        }
    }

    private void hand(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(PopupAppService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        idle(1500);
        destroyIfStopped();
    }

    private void destroyIfStopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            System.out.println("the service has stopped");
        }
    }

    // Lets animations and replies posted to the main thread run.
    private void idle(int millis) {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof RelativeLayoutWithBack) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private View shown(View root, String idName, int index) {
        List<View> found = new ArrayList<>();
        collect(root, app.getResources().getIdentifier(idName, "id", app.getPackageName()), found, true);
        return index < found.size() ? found.get(index) : null;
    }

    private void collect(View view, int id, List<View> found, boolean shownOnly) {
        if (view.getId() == id && (view.isShown() || !shownOnly)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found, shownOnly);
            }
        }
    }

    private void print() {
        System.out.println("--- screen ---");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            View toastView = ShadowToast.getLatestToast().getView();
            System.out.println("toast: " + (toastView instanceof TextView
                    ? ((TextView) toastView).getText() : ShadowToast.getTextOfLatestToast()));
        }
        if (windows().isEmpty()) {
            System.out.println("no overlay window");
        }
        for (View window : windows()) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
            View holder = window.findViewById(R.id.tabs_holder);
            System.out.println("overlay window " + p.width + "x" + p.height + " at " + p.x + "," + p.y
                    + (holder.isShown() ? ", expanded" : ", minimized to the handle"));
            ViewGroup tabs = window.findViewById(R.id.tabs_container);
            ViewGroup contents = window.findViewById(R.id.content_container);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                View content = contents.getChildAt(i);
                boolean active = tabs.getChildAt(i).findViewById(R.id.tab_active_view).getVisibility() == View.VISIBLE;
                System.out.println("tab " + i + (active ? " (active)" : "") + ": " + describe(content));
            }
        }
    }

    private String describe(View content) {
        if (content.findViewById(R.id.tab_start_view).getVisibility() == View.VISIBLE) {
            StringBuilder s = new StringBuilder("start view, URL bar \"")
                    .append(((TextView) content.findViewById(R.id.url_bar)).getText()).append('"');
            ViewGroup bookmarks = content.findViewById(R.id.bookmark_view);
            for (int i = 0; i < bookmarks.getChildCount(); i++) {
                s.append("\n    bookmark ").append(i).append(": ")
                        .append(((TextView) bookmarks.getChildAt(i).findViewById(R.id.favorite_card_title)).getText());
            }
            ListView list = content.findViewById(R.id.suggestions_view);
            if (list.getVisibility() == View.VISIBLE && list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View row = list.getAdapter().getView(i, null, list);
                    s.append("\n    suggestion ").append(i).append(": ")
                            .append(((TextView) row.findViewById(R.id.suggestion_title)).getText()).append(" | ")
                            .append(((TextView) row.findViewById(R.id.suggestion_subtitle)).getText());
                }
            }
            return s.toString();
        }
        return "page view \"" + ((TextView) content.findViewById(R.id.page_title)).getText() + "\", "
                + ((WebView) content.findViewById(R.id.tab_webview)).getUrl();
    }
}
