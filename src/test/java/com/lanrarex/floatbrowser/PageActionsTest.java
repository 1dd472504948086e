/*
 * Checks the page view's menu actions: history recording, bookmarking with or without a page icon,
 * the bookmark row on the start view, sharing, and refusals while a page loads or is blank. Pages
 * are opened by typing into the bar and then feeding the WebView's clients the start, title and
 * finish events. Menu items are clicked by calling the popup's listener, so each action's boolean
 * result can be asserted. Bookmark taps and removals start service intents, which
 * deliverStartedServices must hand on before their effect shows.
 */
package com.lanrarex.floatbrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, bookmarks and sharing, from the page view's menu. */
public class PageActionsTest extends AppTest {

    /**
     * Shadow of the active tab's WebView, looked up again on each call because tabs change within
     * a test.
     */
    private ShadowWebView web() {
        return shadowOf((WebView) tab(R.id.tab_webview));
    }

    /** Opens a page and lets the page engine report it loaded with a title. */
    private void openPage(String url, String title) {
        ((EditText) tab(R.id.url_bar)).setText(url);
        // The page engine's events follow the order start, title, finish; history keeps the title
        // reported here.
        tab(R.id.go_button).performClick();
        WebView webView = tab(R.id.tab_webview);
        web().getWebViewClient().onPageStarted(webView, url, null);
        web().getWebChromeClient().onReceivedTitle(webView, title);
        web().getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * Opens the menu and clicks the item through the listener of the popup shown last. Returns the
     * listener's result, which is false when the action was refused.
     */
    private boolean menu(int item) {
        tab(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Taps the page title to reach the start view and returns its horizontal bookmark list.
     */
    private RecyclerView bookmarkRow() {
        touch(tab(R.id.page_title));
        return tab(R.id.bookmark_view);
    }

    @Test
    public void titlesGoToHistoryOneRowPerUrlAndMenuClearsIt() {
        spawn();
        openPage("http://a.example/", "A");
        openPage("http://b.example/", "B");
        // The second visit to a.example replaces its first row, so two rows remain, with the newer
        // title first.
        openPage("http://a.example/", "A again");
        List<HistoryModel> history = DatabaseEditor.getInstance(app).fetchHistory(null);
        assertEquals(2, history.size());
        assertEquals("A again", history.get(0).getTitle());
        assertEquals("http://a.example/", history.get(0).getUrl());

        // The clear-history item empties the history table.
        assertTrue(menu(R.id.clear_history));
        assertEquals(0, DatabaseEditor.getInstance(app).getHistoryRecordsCount());
    }

    @Test
    public void favoriteListsTapsAndRemovesBookmarksInEveryTab() {
        spawn();
        openPage("http://a.example/", "A");
        // With an icon received, the bookmark's resource file is a non-empty .jpg holding it.
        web().getWebChromeClient().onReceivedIcon((WebView) tab(R.id.tab_webview),
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        assertTrue(menu(R.id.favorite_page));
        String icon = DatabaseEditor.getInstance(app).getBookmarks().get(0).getResourceFile();
        assertTrue(icon.endsWith(".jpg") && new File(icon).length() > 0);

        overlay().findViewById(R.id.add_tab).performClick();
        openPage("http://b.example/", "B");
        assertTrue(menu(R.id.favorite_page));
        // A page without an icon is stored with NO_ICON and heads the list as the newest bookmark.
        assertEquals(BookmarkModel.NO_ICON, DatabaseEditor.getInstance(app).getBookmarks().get(0).getResourceFile());

        RecyclerView row = bookmarkRow();
        assertEquals(2, row.getChildCount());
        View newest = row.getChildAt(0);
        assertEquals("B", ((TextView) newest.findViewById(R.id.favorite_card_title)).getText().toString());
        // The newest row is B, and it shows the home drawable in place of the missing icon.
        assertEquals(R.drawable.ic_home_white_32dp, shadowOf(
                ((ImageView) newest.findViewById(R.id.favorite_card_icon)).getDrawable()).getCreatedFromResId());

        // Tapping the older row, A, starts a service intent; once it is delivered, A loads in this
        // tab and the page view is shown.
        row.getChildAt(1).performClick();
        deliverStartedServices();
        assertEquals("http://a.example/", web().getLastLoadedUrl());
        assertTrue(shown(R.id.tab_browse_view));

        row = bookmarkRow();
        // A long press on the newest row removes it and shows a toast. The service intent it
        // starts is delivered so that the tabs' lists refresh.
        assertTrue(row.getChildAt(0).performLongClick());
        assertEquals(app.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());
        deliverStartedServices();
        // Switching to the first tab shows that its list was refreshed too: one row left, matching
        // the table.
        tabStrip().getChildAt(0).findViewById(R.id.tab_image).performClick();
        assertEquals(1, bookmarkRow().getChildCount());
        assertEquals(1, DatabaseEditor.getInstance(app).getBookmarks().size());
    }

    @Test
    public void shareSendsUrlAndTitle() {
        spawn();
        openPage("http://a.example/", "A");
        assertTrue(menu(R.id.share_page));
        // Share starts an ACTION_SEND activity with the page URL as text and the title as subject,
        // in plain text.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://a.example/", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void loadingAndBlankPagesAreRefused() {
        spawn();
        openPage("http://a.example/", "A");
        // A new onPageStarted leaves the tab loading, so favorite and share are refused with their
        // toasts.
        web().getWebViewClient().onPageStarted((WebView) tab(R.id.tab_webview), "http://c.example/", null);
        assertFalse(menu(R.id.favorite_page));
        assertEquals(app.getString(R.string.cant_favorite), ShadowToast.getTextOfLatestToast());
        assertFalse(menu(R.id.share_page));
        assertEquals(app.getString(R.string.cant_share), ShadowToast.getTextOfLatestToast());

        // A title of about:blank refuses both actions as well, and in the end no bookmark was
        // stored and no activity was started.
        web().getWebChromeClient().onReceivedTitle((WebView) tab(R.id.tab_webview), "about:blank");
        assertFalse(menu(R.id.favorite_page));
        assertFalse(menu(R.id.share_page));
        assertTrue(DatabaseEditor.getInstance(app).getBookmarks().isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
