/*
 * Exercises the address bar, the page view and the start view's links through the views of the
 * active tab. The WebView is shadowed, so loads are recorded rather than performed. goTo types
 * text and fires the keyboard's Go action, and backToStart taps the page title to return to the
 * start view. Page events are fed by calling the WebView's registered clients directly.
 */
package com.lanrarex.floatbrowser;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Going to an address, the page view and the start view's extras. */
public class NavigationTest extends AppTest {

    /**
     * Shadow of the active tab's WebView, looked up again on each call because the active tab can
     * change.
     */
    private ShadowWebView web() {
        return shadowOf((WebView) tab(R.id.tab_webview));
    }

    /**
     * Uses the keyboard's Go action. addressRules also presses the Go button, which must behave
     * the same.
     */
    private void goTo(String text) {
        ((EditText) tab(R.id.url_bar)).setText(text);
        ((EditText) tab(R.id.url_bar)).onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /**
     * A real tap at the title's place rather than performClick, so it only lands while the title
     * has room on screen.
     */
    private void backToStart() {
        touch(tab(R.id.page_title));
    }

    @Test
    public void addressRules() {
        spawn();
        // With the bar empty, Go loads nothing and the start view stays.
        tab(R.id.go_button).performClick();
        assertNull("empty text does nothing", web().getLastLoadedUrl());
        assertTrue(shown(R.id.tab_start_view));

        goTo("example.com/a");
        assertEquals("http://example.com/a", web().getLastLoadedUrl());
        assertTrue(shown(R.id.tab_browse_view));

        backToStart();
        // Returning to the start view fills the bar with the loaded address.
        assertEquals("http://example.com/a", ((EditText) tab(R.id.url_bar)).getText().toString());
        // An address that already has a scheme is loaded unchanged.
        goTo("https://example.org");
        assertEquals("https://example.org", web().getLastLoadedUrl());

        backToStart();
        ((EditText) tab(R.id.url_bar)).setText("cats+dogs & #1");
        // Text that is not taken as an address becomes a percent-encoded search query: + as %2B,
        // space as %20, & as %26 and # as %23.
        tab(R.id.go_button).performClick();
        assertEquals("https://www.google.com/search?q=cats%2Bdogs%20%26%20%231", web().getLastLoadedUrl());

        backToStart();
        // Entering the address already shown switches back to the page and does not reload it.
        goTo(((WebView) tab(R.id.tab_webview)).getUrl());
        assertTrue("the page shown is only returned to", shown(R.id.tab_browse_view));
        assertEquals(0, web().getReloadInvocations());
    }

    @Test
    public void clearButtonShownOnlyWithText() {
        spawn();
        // The clear button shows only while the bar has text; clearing empties the bar and hides
        // it again.
        assertFalse(shown(R.id.clear_button));
        ((EditText) tab(R.id.url_bar)).setText("ab");
        assertTrue(shown(R.id.clear_button));
        tab(R.id.clear_button).performClick();
        assertEquals("", ((EditText) tab(R.id.url_bar)).getText().toString());
        assertFalse(shown(R.id.clear_button));
    }

    @Test
    public void pageViewFollowsLoading() {
        spawn();
        goTo("http://example.com/");
        WebView webView = tab(R.id.tab_webview);
        // onPageStarted puts the page view in its loading state: the Loading title, a visible
        // progress bar, back and forward at half alpha, and the close icon on the stop/refresh
        // button.
        web().getWebViewClient().onPageStarted(webView, "http://example.com/", null);
        assertEquals(app.getString(R.string.loading), ((TextView) tab(R.id.page_title)).getText().toString());
        assertTrue(shown(R.id.page_progress));
        assertEquals(0.5f, tab(R.id.back_button).getAlpha(), 0f);
        assertEquals(0.5f, tab(R.id.forward_button).getAlpha(), 0f);
        ImageView stopRefresh = tab(R.id.stop_refresh_button);
        assertEquals(R.drawable.ic_close_black_48dp, shadowOf(stopRefresh.getDrawable()).getCreatedFromResId());

        // canGoBack is set before onPageFinished so that the finished state sees it and raises the
        // back button to full alpha.
        web().setCanGoBack(true);
        web().getWebViewClient().onPageFinished(webView, "http://example.com/");
        web().getWebChromeClient().onReceivedTitle(webView, "Example");
        assertEquals("Example", ((TextView) tab(R.id.page_title)).getText().toString());
        assertFalse(shown(R.id.page_progress));
        assertEquals(1f, tab(R.id.back_button).getAlpha(), 0f);
        assertEquals(R.drawable.ic_refresh_black_48dp, shadowOf(stopRefresh.getDrawable()).getCreatedFromResId());
        // Once loading is done the same button reloads, and back calls goBack once.
        stopRefresh.performClick();
        assertEquals(1, web().getReloadInvocations());
        tab(R.id.back_button).performClick();
        assertEquals(1, web().getGoBackInvocations());

        backToStart();
        assertTrue(shown(R.id.tab_start_view));
        // From the start view, back_to_browse returns to the page without a new load.
        tab(R.id.back_to_browse).performClick();
        assertTrue(shown(R.id.tab_browse_view));
    }

    @Test
    public void startViewExtras() {
        spawn();
        // The first clickable span of the end message opens its link in this tab's WebView.
        Spanned message = (Spanned) ((TextView) tab(R.id.lanrarex_buy_end)).getText();
        message.getSpans(0, message.length(), ClickableSpan.class)[0].onClick(tab(R.id.lanrarex_buy_end));
        assertEquals("https://www.example.com/feedback", web().getLastLoadedUrl());

        backToStart();
        // The store link leaves the app with an ACTION_VIEW intent. The overlay then minimizes so
        // the store page can be seen.
        Spanned store = (Spanned) ((TextView) tab(R.id.lanrarex_buy)).getText();
        store.getSpans(0, store.length(), ClickableSpan.class)[0].onClick(tab(R.id.lanrarex_buy));
        Intent storeIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, storeIntent.getAction());
        assertTrue(storeIntent.getDataString().contains("play.google"));
        idle();
        assertFalse("the overlay steps aside for the store", expanded());

        // Spawning again expands the browser before each further button is tried, since store
        // links minimize it.
        hand(PopupAppService.SPAWN_POPUP_APPS_ACTION);
        tab(R.id.app_button).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/apps/"));
        hand(PopupAppService.SPAWN_POPUP_APPS_ACTION);
        backToStart();
        // The wearable button loads its shop page inside the tab rather than starting an activity.
        tab(R.id.wearable_button).performClick();
        assertEquals("https://shop.example/?rfsn=REFERRAL_ID", web().getLastLoadedUrl());
    }

    @Test
    public void surveyShownFrom51To74HistoryRecordsUntilOpened() {
        // Uses the shared editor that the app reads, so records added here are counted by the
        // start view.
        DatabaseEditor db = DatabaseEditor.getInstance(app);
        // 50 records leave the survey hidden on the first start view.
        for (int i = 0; i < 50; i++) {
            db.addPageToHistory(new HistoryModel("t", "http://h.example/" + i));
        }
        spawn();
        assertFalse(shown(R.id.survey));
        // The 51st record is added after the first tab was built; the survey appears on the start
        // view of the tab added next.
        db.addPageToHistory(new HistoryModel("t", "http://h.example/50"));
        overlay().findViewById(R.id.add_tab).performClick();
        assertTrue(shown(R.id.survey));
        // Opening the survey loads it in the tab, and the next new tab no longer shows it.
        tab(R.id.survey).performClick();
        assertEquals("http://survey.example/floating-browser-survey", web().getLastLoadedUrl());
        overlay().findViewById(R.id.add_tab).performClick();
        assertFalse("opened once, hidden after", shown(R.id.survey));

        // Clearing the default preferences forgets that the survey was opened. With 75 records the
        // count is past the range, so the survey stays hidden anyway.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        for (int i = 51; i < 75; i++) {
            db.addPageToHistory(new HistoryModel("t", "http://h.example/" + i));
        }
        overlay().findViewById(R.id.add_tab).performClick();
        assertFalse(shown(R.id.survey));
    }
}
