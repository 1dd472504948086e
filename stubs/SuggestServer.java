/*
 * Stand-in for the search suggestion service that GoogleApiFactory names, which can't be reached
 * here. A small HTTP server on 127.0.0.1 that answers GET /complete/search?output=toolbar&q=TEXT
 * with the XML that SuggestionResult maps: phrases from phrases.txt (beside this file) that start
 * with the typed text, then those that contain it, ten at most. The app reaches it as its HTTP
 * proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests arrive with absolute URIs.
 *
 * Run from the project's root: java stubs/SuggestServer.java [PORT [PHRASE_FILE]]
 * (defaults: 8119, stubs/phrases.txt)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SuggestServer {
    private static final int MAX_SUGGESTIONS = 10;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8119;
        Path list = Paths.get(args.length > 1 ? args[1] : "stubs/phrases.txt");
        List<String> phrases = Files.readAllLines(list, StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, phrases));
        server.start();
        System.out.println("suggestion stand-in on 127.0.0.1:" + port);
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
