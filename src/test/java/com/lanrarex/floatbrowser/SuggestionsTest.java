package com.lanrarex.floatbrowser;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import retrofit.converter.SimpleXMLConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: suggestions while typing, from history and from the suggestion service. */
public class SuggestionsTest extends AppTest {

    private String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.suggestion_title)).getText().toString();
    }

    @Test
    public void historyRowsThenServiceSuggestions() throws Exception {
        // The suggestion service, served on this machine and reached as the HTTP proxy.
        HttpServer server = serve(query -> {
            String q = query.substring(query.indexOf("q=") + 2);
            StringBuilder xml = new StringBuilder("<toplevel>");
            for (String word : new String[] {"one", "two", "three", "four"}) {
                xml.append("<CompleteSuggestion><suggestion data=\"").append(q).append(' ').append(word)
                        .append("\"/></CompleteSuggestion>");
            }
            return xml.append("</toplevel>").toString().getBytes(StandardCharsets.UTF_8);
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            DatabaseEditor db = DatabaseEditor.getInstance(app);
            for (int i = 0; i < 5; i++) {
                db.addPageToHistory(new HistoryModel("news " + i, "http://site.example/" + i, i));
            }
            db.addPageToHistory(new HistoryModel("Other", "http://other.example/", 9));
            spawn();
            EditText urlBar = tab(R.id.url_bar);
            ListView list = tab(R.id.suggestions_view);
            urlBar.setText("ne");
            assertFalse(shown(R.id.suggestions_view));

            urlBar.setText("news");
            assertTrue(shown(R.id.suggestions_view));
            ListAdapter adapter = list.getAdapter();
            assertEquals(4, adapter.getCount());
            assertEquals("news 4", title(list, 0));
            for (int i = 0; i < 100 && adapter.getCount() == 4; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(7, adapter.getCount());
            assertEquals("news one", title(list, 4));
            assertEquals("news three", title(list, 6));

            list.performItemClick(null, 4, 0);
            assertEquals("https://www.google.com/search?q=news one",
                    shadowOf((WebView) tab(R.id.tab_webview)).getLastLoadedUrl());
            assertFalse(shown(R.id.suggestions_view));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void replyWithoutEntriesGivesNoSuggestions() throws Exception {
        SuggestionResult result = (SuggestionResult) new SimpleXMLConverter().fromBody(
                new TypedByteArray("text/xml", "<toplevel/>".getBytes(StandardCharsets.UTF_8)), SuggestionResult.class);
        assertTrue(result.getSuggestions().isEmpty());
    }
}
