/*
 * Tests that typing in a tab's URL bar shows matching history rows at once and adds the suggestion
 * service's rows once its reply arrives, and that an empty reply maps to no suggestions.
 * serveSuggestions makes a key store with keytool and installs a TLS context as the default for
 * HttpsURLConnection. It then runs a loopback proxy thread that answers CONNECT and reads the
 * tunnelled request over TLS. The test points the https.proxyHost and https.proxyPort properties
 * at that proxy and clears them in its finally block.
 */
package com.lanrarex.floatbrowser;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import retrofit.converter.SimpleXMLConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Suggestions while typing, from history and from the suggestion service. */
public class SuggestionsTest extends AppTest {

    /**
     * Builds a fresh row view for the given adapter position, with no view to reuse, and reads its
     * suggestion_title text.
     */
    private String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.suggestion_title)).getText().toString();
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed: after a CONNECT head,
     * the TLS handshake follows on the same stream and must stay unread. ISO-8859-1 maps each byte
     * to one char, so any bytes decode. A stream that ends first gives an EOFException.
     */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            head.write(b);
        }
        return head.toString("ISO-8859-1");
    }

    /**
     * Serves, for each request, the body that reply makes of its decoded query as the suggestion
     * service would: over HTTPS with a new certificate for its host, which HTTPS connections then
     * trust, behind a proxy on this machine that answers the app's CONNECT and speaks TLS on it.
     */
    private ServerSocket serveSuggestions(Function<String, byte[]> reply) throws Exception {
        // A new temporary directory each call, so keytool never finds the alias already in the
        // store.
        Path keys = Files.createTempDirectory("suggest").resolve("keys.p12");
        String host = "suggestqueries.google.com";
        // CN and SAN both name the host, so hostname checks on the presented certificate pass for
        // it.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "password",
                "-alias", "service", "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host).start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "password".toCharArray());
        // Trusting the same store makes the self-signed certificate its own trust anchor.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 takes any free port, and binding to loopback keeps the proxy local.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Closing the socket makes a blocked accept throw; the catch swallows it and this
            // check ends the thread.
            while (!proxy.isClosed()) {
                try (Socket client = proxy.accept()) {
                    head(client.getInputStream());
                    // A 200 reply to CONNECT opens the tunnel; the client then starts TLS on this
                    // same socket.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // Layers TLS over the accepted socket without closing it on its own; the try
                    // block closes the client socket.
                    SSLSocket service = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), false);
                    // Server mode, so this side presents the key and waits for the client's hello.
                    service.setUseClientMode(false);
                    // The request line's second token is the target. For example, "GET
                    // /x?q=news%20a HTTP/1.1" gives "/x?q=news%20a", and getQuery decodes it to
                    // "q=news a".
                    byte[] body = reply.apply(URI.create(head(service.getInputStream()).split(" ")[1]).getQuery());
                    OutputStream out = service.getOutputStream();
                    // Content-Length and Connection: close let the client read exactly the body on
                    // a connection that is not reused.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    // The proxy was closed, or the app dropped the connection.
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return proxy;
    }

    @Test
    public void historyRowsThenServiceSuggestions() throws Exception {
        // The suggestion service, served on this machine and reached through the HTTPS proxy.
        ServerSocket server = serveSuggestions(query -> {
            // Takes everything after the first "q=". For example, "output=toolbar&q=news" gives
            // "news".
            String q = query.substring(query.indexOf("q=") + 2);
            StringBuilder xml = new StringBuilder("<toplevel>");
            // Four phrases per query: "news one" through "news four".
            for (String word : new String[] {"one", "two", "three", "four"}) {
                xml.append("<CompleteSuggestion><suggestion data=\"").append(q).append(' ').append(word)
                        .append("\"/></CompleteSuggestion>");
            }
            return xml.append("</toplevel>").toString().getBytes(StandardCharsets.UTF_8);
        });
        // The JDK's HTTP stack reads these properties, so the app's HTTPS requests go through the
        // proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        try {
            // Five history entries whose titles contain "news", and one, "Other", whose title does
            // not.
            DatabaseEditor db = DatabaseEditor.getInstance(app);
            for (int i = 0; i < 5; i++) {
                db.addPageToHistory(new HistoryModel("news " + i, "http://site.example/" + i, i));
            }
            db.addPageToHistory(new HistoryModel("Other", "http://other.example/", 9));
            spawn();
            EditText urlBar = tab(R.id.url_bar);
            ListView list = tab(R.id.suggestions_view);
            // The test expects two typed characters to leave the list hidden.
            urlBar.setText("ne");
            assertFalse(shown(R.id.suggestions_view));

            urlBar.setText("news");
            assertTrue(shown(R.id.suggestions_view));
            ListAdapter adapter = list.getAdapter();
            // Before any reply, the list holds four rows, headed by "news 4".
            assertEquals(4, adapter.getCount());
            assertEquals("news 4", title(list, 0));
            // Polls for up to 100 rounds of 50 ms, idling the main looper so that the posted reply
            // can update the adapter. The loop stops as soon as the count leaves 4.
            for (int i = 0; i < 100 && adapter.getCount() == 4; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Three rows are added: rows 4 and 6 hold the first and third service phrases.
            assertEquals(7, adapter.getCount());
            assertEquals("news one", title(list, 4));
            assertEquals("news three", title(list, 6));

            // Row 4, "news one", loads a search URL whose space is encoded as %20.
            list.performItemClick(null, 4, 0);
            assertEquals("https://www.google.com/search?q=news%20one",
                    shadowOf((WebView) tab(R.id.tab_webview)).getLastLoadedUrl());
            assertFalse(shown(R.id.suggestions_view));
        } finally {
            // Clearing the properties keeps later tests off a closed proxy, and closing the server
            // ends the proxy thread.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            server.close();
        }
    }

    @Test
    public void replyWithoutEntriesGivesNoSuggestions() throws Exception {
        // The test requires that a reply with no entries give a non-null, empty list; a null list
        // would fail here with an exception.
        SuggestionResult result = (SuggestionResult) new SimpleXMLConverter().fromBody(
                new TypedByteArray("text/xml", "<toplevel/>".getBytes(StandardCharsets.UTF_8)), SuggestionResult.class);
        assertTrue(result.getSuggestions().isEmpty());
    }
}
