package com.lanrarex.floatbrowser;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its Android host here, as a phone's launcher would.
 * It opens PopupPermissionsActivity with the overlay permission granted, hands every intent that
 * the app starts on to PopupAppService (Android's part) and prints what the screen holds. An
 * optional URL argument is handed to the running service as the spawn action's URL extra. Lines
 * on a piped standard input are the user's touches: "type TEXT", "go", "tap ID [N]" (the N-th
 * shown view with that id), "pick N" (a suggestion row) and "back".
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

    @Test
    public void run() throws Exception {
        // The user has allowed drawing over other apps in the system settings.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(PopupPermissionsActivity.class).setup();
        deliver();
        if (System.getProperty("start.url") != null) {
            hand(new Intent(PopupAppService.SPAWN_POPUP_APPS_ACTION)
                    .putExtra(PopupAppService.SPAWN_TAB_URL_STRING_EXTRA, System.getProperty("start.url")));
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
        View window = windows().isEmpty() ? null : windows().get(0);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type":
                ((EditText) shown(window, "url_bar", 0)).setText(rest);
                break;
            case "go":
                ((EditText) shown(window, "url_bar", 0)).onEditorAction(EditorInfo.IME_ACTION_GO);
                break;
            case "tap":
                String[] idAndIndex = rest.split(" ");
                shown(window, idAndIndex[0], idAndIndex.length > 1 ? Integer.parseInt(idAndIndex[1]) : 0).performClick();
                break;
            case "pick":
                ListView list = (ListView) shown(window, "suggestions_view", 0);
                list.performItemClick(null, Integer.parseInt(rest), 0);
                break;
            case "back":
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            default:
                System.out.println("unknown action: " + words[0]);
        }
        idle(1500);
    }

    // Android's part: each service intent goes to the service, each activity intent is reported.
    private void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            hand(intent);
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
        if (shadowOf(service.get()).isStoppedBySelf()) {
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
        collect(root, app.getResources().getIdentifier(idName, "id", app.getPackageName()), found);
        return found.get(index);
    }

    private void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private void print() {
        System.out.println("--- screen ---");
        if (windows().isEmpty()) {
            System.out.println("no overlay window");
        }
        for (View window : windows()) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
            View holder = window.findViewById(R.id.tabs_holder);
            System.out.println("overlay window " + p.width + "x" + p.height + " at " + p.x + "," + p.y
                    + (holder.isShown() ? ", expanded" : ", minimized to the handle"));
            ViewGroup tabs = (ViewGroup) window.findViewById(R.id.tabs_container);
            ViewGroup contents = (ViewGroup) window.findViewById(R.id.content_container);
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
            ListView list = (ListView) content.findViewById(R.id.suggestions_view);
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
