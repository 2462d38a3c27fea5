/*
 * Serves HTTP requests on threads from a cached pool of daemon threads, so each endless /stream
 * loop ties up only its own thread. handle picks the response from the path and always closes the
 * exchange. stream raises the current, total and peak counters under this object's lock before it
 * sends anything. It lowers current when a write fails or the thread is interrupted, and /7.html
 * reads all the counters under the same lock. Other paths are served only as files inside the
 * canonical folder, and anything else gets a 404.
 */
package com.prirenia.bests;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the live stream's server (an outside service), run on this machine. It serves the
 * files of a folder (the remote tracks), an endless stream of one of them at /stream (its bytes
 * over and over, at about the bitrate), and at /7.html the status line "current listeners,online
 * (1 or 0),peak,max,total listeners,bitrate,current song" counted from its own stream connections.
 *
 * Usage: java -cp target/classes com.prirenia.bests.StreamServer PORT FOLDER STREAM_FILE MAX_LISTENERS BITRATE_KBPS
 */
public final class StreamServer {
    private final File folder;
    private final String streamFile;
    private final int maxListeners;
    private final int bitrate;
    private int current;
    private int peak;
    private int total;

    private StreamServer(File folder, String streamFile, int maxListeners, int bitrate) {
        this.folder = folder;
        this.streamFile = streamFile;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("Usage: StreamServer PORT FOLDER STREAM_FILE MAX_LISTENERS BITRATE_KBPS");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2],
                Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        System.out.println("StreamServer on port " + server.getAddress().getPort() + ", streaming " + args[2]);
    }

    /** Starts a server on the port (0: any free one); stop it with stop(0). */
    public static HttpServer start(int port, File folder, String streamFile, int maxListeners, int bitrate)
            throws IOException {
        StreamServer handler = new StreamServer(folder, streamFile, maxListeners, bitrate);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", handler::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String line;
                synchronized (this) {
                    line = current + "," + (new File(folder, streamFile).isFile() ? 1 : 0) + "," + peak + ","
                            + maxListeners + "," + total + "," + bitrate + "," + streamFile;
                }
                send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path).getCanonicalFile();
                if (file.toPath().startsWith(folder.getCanonicalFile().toPath()) && file.isFile()) {
                    send(exchange, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        File file = new File(folder, streamFile);
        byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        if (data.length == 0) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        synchronized (this) {
            current++;
            total++;
            peak = Math.max(peak, current);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                for (int offset = 0; offset < data.length; offset += 4096) {
                    int length = Math.min(4096, data.length - offset);
                    out.write(data, offset, length);
                    out.flush();
                    // bitrate kbit/s is bits per millisecond
                    Thread.sleep(length * 8L / Math.max(1, bitrate));
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone.
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }
}
