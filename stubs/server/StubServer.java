package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the servers that the code names by fixed host, none of which can be had here:
 * the config server (POST .../sdata/BrowserPriority, BdAppSwitchReceiver), the file hosts of the
 * apk, the logo and any download, the update server (.../udata/getmultidata, BdUpdateWorker),
 * the statistics server (BdBBMPVStatistics) and the network probe (BdDLTaskcenter).
 * The code reaches it through the JVM proxy settings (http.proxyHost=127.0.0.1, http.proxyPort),
 * so a request line carries the absolute URI; replies are dispatched on its path:
 * dataDir/config.json for the config POST, dataDir/update.json for the update request,
 * dataDir/files/&lt;path&gt; for a GET of that path (Range "bytes=N-" answered 206), anything else
 * 200 with an empty body. Each request line is logged to System.out.
 */
public final class StubServer {

    private final HttpServer mServer;
    private final File mDataDir;
    private final List<String> mRequestLines = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(HttpServer aServer, File aDataDir) {
        mServer = aServer;
        mDataDir = aDataDir;
    }

    /**
     * Starts a server on the port (0 = any free port) answering from the files in aDataDir.
     */
    public static StubServer start(int port, File dataDir) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final StubServer stub = new StubServer(httpServer, dataDir);
        httpServer.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        httpServer.start();
        return stub;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** One line per request: "METHOD absolute-URI" and, for a POST, " " + body. */
    public List<String> getRequestLines() {
        synchronized (mRequestLines) {
            return new ArrayList<String>(mRequestLines);
        }
    }

    private void handle(HttpExchange aExchange) throws IOException {
        URI uri = aExchange.getRequestURI();
        String line = aExchange.getRequestMethod() + " " + (uri.isAbsolute() ? uri
                : "http://" + aExchange.getRequestHeaders().getFirst("Host") + uri);
        if ("POST".equals(aExchange.getRequestMethod())) {
            line += " " + new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println(line);
        mRequestLines.add(line);

        String path = uri.getPath();
        File file = new File(mDataDir, "files" + path);
        if (path.endsWith("/sdata/BrowserPriority")) {
            sendFile(aExchange, new File(mDataDir, "config.json"), "application/json");
        } else if (path.endsWith("/udata/getmultidata")) {
            sendFile(aExchange, new File(mDataDir, "update.json"), "application/json");
        } else if ("GET".equals(aExchange.getRequestMethod()) && file.isFile()) {
            sendFile(aExchange, file, "application/octet-stream");
        } else {
            aExchange.sendResponseHeaders(200, -1);
        }
    }

    private static void sendFile(HttpExchange aExchange, File aFile, String aType) throws IOException {
        if (!aFile.isFile()) {
            aExchange.sendResponseHeaders(200, -1);
            return;
        }
        long total = aFile.length();
        long from = 0;
        String range = aExchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=") && range.endsWith("-");
        if (partial) {
            from = Long.parseLong(range.substring(6, range.length() - 1).trim());
        }
        aExchange.getResponseHeaders().set("Content-Type", aType);
        if (partial) {
            aExchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (total - 1) + "/" + total);
            aExchange.sendResponseHeaders(206, total == from ? -1 : total - from);
        } else {
            aExchange.sendResponseHeaders(200, total == 0 ? -1 : total);
        }
        try (RandomAccessFile in = new RandomAccessFile(aFile, "r");
                OutputStream out = aExchange.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** [port] [dataDir]: serves until killed; port defaults to 8080, dataDir to stubs/server. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server");
        StubServer stub;
        try {
            stub = start(port, dataDir);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        System.out.println("StubServer on 127.0.0.1:" + stub.getPort() + " serving " + dataDir.getAbsolutePath());
    }
}
