/*
 * A small HTTP server on a loopback port that answers only from the canned answers map, keyed by
 * request path. Requests for any other path get a 404. serve() fills the map and can be called
 * while the server runs, which is why the map is concurrent. proxyAll() points the JVM's http
 * proxy properties at this server, so an app URL on any host reaches the handler with that URL's
 * path. close() undoes the properties and stops the server, so it has to be called once per
 * proxyAll().
 */
package com.lormelin.korayavcinewsong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 that stands in for the web hosts the app names (example.com ones):
 * {@link #proxyAll()} routes the JVM's http requests to it, and it answers by path.
 */
final class LocalServer implements Closeable {

    /** One canned answer: status, content type, body and a pause before the body. */
    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        final long delayMs;

        Answer(int status, String type, byte[] body, long delayMs) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.delayMs = delayMs;
        }
    }

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url() and proxyAll() read the chosen one back
        // from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the path is used for lookup, so query strings and host names make no
                // difference to which answer is served.
                Answer answer = answers.get(exchange.getRequestURI().getPath());
                if (answer == null)
                    answer = new Answer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), 0);
                exchange.getResponseHeaders().set("Content-Type", answer.type);
                // A response length of 0 makes the server send a chunked body. With a 10-byte
                // body, for example, only bytes 0–4 are written before the exception.
                if (answer.delayMs < 0) {
                    exchange.sendResponseHeaders(answer.status, 0);
                    exchange.getResponseBody().write(answer.body, 0, answer.body.length / 2);
                    exchange.getResponseBody().flush();
                    // Thrown out of the handler, it drops the connection before the closing chunk.
                    throw new IOException("Body cut off");
                }
                // A fixed Content-Length is sent, so the client knows the body is short if it ever
                // stops early.
                exchange.sendResponseHeaders(answer.status, answer.body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    // Sending one byte and then pausing lets the client see a download that has
                    // started but not finished, for as long as delayMs.
                    if (answer.delayMs > 0) {
                        out.write(answer.body, 0, 1);
                        out.flush();
                        Thread.sleep(answer.delayMs);
                        out.write(answer.body, 1, answer.body.length - 1);
                    } else {
                        out.write(answer.body);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared, so the
                    // server thread can still see the interrupt.
                    Thread.currentThread().interrupt();
                } catch (IOException e) {
                    // The client went away (a cancelled download).
                } finally {
                    // Closing the exchange completes the response and frees the connection,
                    // whether or not the body was written in full.
                    exchange.close();
                }
            }
        });
        server.start();
    }

    LocalServer serve(String path, int status, String type, String body) {
        return serve(path, status, type, body.getBytes(StandardCharsets.UTF_8), 0);
    }

    /**
     * Answers path; with delayMs > 0 the first byte goes at once and the rest after the pause;
     * with delayMs < 0 the body goes chunked and the connection breaks off after its first half.
     */
    LocalServer serve(String path, int status, String type, byte[] body, long delayMs) {
        answers.put(path, new Answer(status, type, body, delayMs));
        // Returns this so calls can be chained. A second call for the same path replaces the
        // earlier answer.
        return this;
    }

    /** Serves Audio335183's podcast feed, /feed.xml, with one episode. */
    LocalServer serveOneEpisodeFeed() {
        // The enclosure URL points at an example.com host, so a download of the episode also goes
        // through the proxy. It gets a 404 here unless that path is served.
        return serve("/feed.xml", 200, "application/rss+xml",
                "<rss><channel><item><title>Episode 1</title><description>The first episode</description>"
                + "<enclosure url=\"http://media.example.com/audio/episode1.mp3\" type=\"audio/mpeg\"/>"
                + "</item></channel></rss>");
    }

    String url(String path) {
        // A direct loopback URL, for callers that reach the server without going through the
        // proxy.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends every http request of this JVM (to any host but loopback) to this server. */
    LocalServer proxyAll() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These properties apply only to plain http; https connections are not routed here.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    @Override
    public void close() {
        // Clearing the properties stops later connections in the same JVM from using a proxy whose
        // server is about to be gone.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
