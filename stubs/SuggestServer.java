/*
 * Stand-in for the search suggestion service that GoogleApiFactory names, which can't be reached
 * here. A small HTTPS server on 127.0.0.1 that answers GET /complete/search?output=toolbar&q=TEXT
 * with the XML that SuggestionResult maps: phrases from phrases.txt (beside this file) that start
 * with the typed text, then those that contain it, ten at most. The app reaches it through its
 * HTTPS proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT): the proxy tunnels a CONNECT
 * to the service's host into the server, which shows a self-signed certificate for that host,
 * made afresh by the JDK's keytool at each start in KEYSTORE. The app trusts it as a phone trusts
 * the real one when its JVM takes KEYSTORE as its trust store (-Djavax.net.ssl.trustStore=KEYSTORE
 * -Djavax.net.ssl.trustStorePassword=stubpass).
 *
 * Run from the project's root: java stubs/SuggestServer.java [PORT [PHRASE_FILE [KEYSTORE]]]
 * (defaults: 8119, stubs/phrases.txt, target/suggest-stub.p12)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SuggestServer {
    private static final int MAX_SUGGESTIONS = 10;
    private static final String HOST = "suggestqueries.google.com";
    private static final String PASSWORD = "stubpass";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8119;
        Path list = Paths.get(args.length > 1 ? args[1] : "stubs/phrases.txt");
        Path keys = Paths.get(args.length > 2 ? args[2] : "target/suggest-stub.p12");
        List<String> phrases = Files.readAllLines(list, StandardCharsets.UTF_8);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext(keys)));
        server.createContext("/", exchange -> answer(exchange, phrases));
        server.start();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("suggestion stand-in on 127.0.0.1:" + port + ", trust store " + keys);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
        }
    }

    // A new key pair and a self-signed certificate for the service's host, kept in a PKCS12 store.
    private static SSLContext tlsContext(Path keys) throws Exception {
        Files.createDirectories(keys.toAbsolutePath().getParent());
        Files.deleteIfExists(keys);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                "-validity", "30").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    // A CONNECT to the service's host is answered, then its bytes are relayed both ways between
    // the app and the HTTPS server. Any other request is refused.
    private static void tunnel(Socket client, int httpsPort) {
        try (Socket app = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = app.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            OutputStream out = app.getOutputStream();
            if (!head.toString("ISO-8859-1").startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread upstream = new Thread(() -> relay(in, server));
            upstream.start();
            server.getInputStream().transferTo(out);
        } catch (IOException e) {
            // The app or the server closed the tunnel.
        }
    }

    private static void relay(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // The tunnel closed.
        }
    }

    private static void answer(HttpExchange exchange, List<String> phrases) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String text = null;
        if ("GET".equals(exchange.getRequestMethod()) && "/complete/search".equals(exchange.getRequestURI().getPath())
                && query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("q=")) {
                    text = URLDecoder.decode(pair.substring(2), "UTF-8");
                }
            }
        }
        if (text == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><toplevel>");
        for (String phrase : match(phrases, text.trim().toLowerCase(Locale.ROOT))) {
            xml.append("<CompleteSuggestion><suggestion data=\"").append(escape(phrase))
                    .append("\"/></CompleteSuggestion>");
        }
        byte[] body = xml.append("</toplevel>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Phrases that start with the text come first, then phrases that contain it elsewhere.
    static List<String> match(List<String> phrases, String text) {
        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (String phrase : phrases) {
            String lower = phrase.toLowerCase(Locale.ROOT);
            if (phrase.isEmpty() || text.isEmpty()) {
                continue;
            }
            if (lower.startsWith(text)) {
                starts.add(phrase);
            } else if (lower.contains(text)) {
                contains.add(phrase);
            }
        }
        starts.addAll(contains);
        return starts.subList(0, Math.min(MAX_SUGGESTIONS, starts.size()));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
