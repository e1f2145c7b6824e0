/*
 * start binds a loopback socket and runs an accept loop on its own thread, giving each connection
 * a new thread that runs serve; stop closes the socket, which makes accept throw and so ends the
 * loop.
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the servers that the code names by fixed host, none of which can be had here:
 * the config server (POST .../sdata/BrowserPriority, BdAppSwitchReceiver), the file hosts of the
 * apk, the logo and any download, the update server (.../udata/getmultidata, BdUpdateWorker),
 * the statistics server (BdBBMPVStatistics) and the network probe (BdDLTaskcenter).
 * The code reaches it through the JVM proxy settings (http.proxyHost=127.0.0.1, http.proxyPort),
 * so a request line carries the absolute URI, even one with an empty path such as the probe's
 * (which is why it is served on a plain socket, one request per connection). Replies are
 * dispatched on the path: dataDir/config.json for the config POST, dataDir/update.json for the
 * update request, dataDir/files/&lt;path&gt; for a GET of that path (Range "bytes=N-" answered
 * 206), 404 for a GET of any other file, anything else (a host's root, other POSTs) 200 with an
 * empty body. Each request line is logged to System.out.
 */
public final class StubServer {

    private final ServerSocket mServer;
    private final File mDataDir;
    private final List<String> mRequestLines = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(ServerSocket aServer, File aDataDir) {
        mServer = aServer;
        mDataDir = aDataDir;
    }

    /**
     * Starts a server on the port (0 = any free port) answering from the files in aDataDir.
     */
    public static StubServer start(int port, File dataDir) throws IOException {
        final StubServer stub = new StubServer(
                new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), dataDir);
        new Thread(() -> {
            while (!stub.mServer.isClosed()) {
                try {
                    Socket socket = stub.mServer.accept();
                    new Thread(() -> stub.serve(socket), "StubServer-request").start();
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "StubServer").start();
        return stub;
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void stop() {
        try {
            mServer.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One line per request: "METHOD absolute-URI" and, for a POST, " " + body. */
    public List<String> getRequestLines() {
        synchronized (mRequestLines) {
            return new ArrayList<String>(mRequestLines);
        }
    }

    /** Reads one request from the connection, answers it and closes the connection. */
    private void serve(Socket aSocket) {
        try (Socket socket = aSocket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
            String method = request[0];
            URI uri = URI.create(request[1]);
            String line = method + " " + (uri.isAbsolute() ? uri : "http://" + headers.get("host") + uri);
            if ("POST".equals(method)) {
                // Only a Content-Length body is read; a chunked body, which HTTP/1.1 allows, is
                // left unread and the request is logged with an empty body.
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                line += " " + new String(in.readNBytes(length), StandardCharsets.UTF_8);
            }
            System.out.println(line);
            mRequestLines.add(line);

            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String path = uri.getPath();
            String range = headers.get("range");
            File file = new File(mDataDir, "files" + path);
            if (path.endsWith("/sdata/BrowserPriority")) {
                sendFile(out, new File(mDataDir, "config.json"), "application/json", range);
            } else if (path.endsWith("/udata/getmultidata")) {
                sendFile(out, new File(mDataDir, "update.json"), "application/json", range);
            } else if ("GET".equals(method) && file.isFile()) {
                sendFile(out, file, "application/octet-stream", range);
            } else {
                sendHead(out, "GET".equals(method) && path.length() > 1 ? 404 : 200, "", 0);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no request
        }
    }

    private static String readLine(InputStream aIn) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = aIn.read(); c != '\n'; c = aIn.read()) {
            if (c == -1) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void sendHead(OutputStream aOut, int aStatus, String aHeaders, long aLength)
            throws IOException {
        String reason = aStatus == 200 ? "OK" : aStatus == 206 ? "Partial Content" : "Not Found";
        // Every reply says Connection: close and serve closes the socket after one request, so the
        // keep-alive that HTTP/1.1 assumes by default is never offered.
        aOut.write(("HTTP/1.1 " + aStatus + " " + reason + "\r\n" + aHeaders + "Content-Length: "
                + aLength + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void sendFile(OutputStream aOut, File aFile, String aType, String aRange)
            throws IOException {
        // A missing config.json or update.json is answered 200 with an empty body, not 404.
        if (!aFile.isFile()) {
            sendHead(aOut, 200, "", 0);
            return;
        }
        long total = aFile.length();
        long from = 0;
        // Only the open-ended "bytes=N-" form counts as a range; "bytes=0-99" gets the whole file
        // with 200, and a start past the end gets no 416 as HTTP prescribes.
        boolean partial = aRange != null && aRange.startsWith("bytes=") && aRange.endsWith("-");
        if (partial) {
            from = Long.parseLong(aRange.substring(6, aRange.length() - 1).trim());
        }
        String headers = "Content-Type: " + aType + "\r\n";
        if (partial) {
            sendHead(aOut, 206, headers + "Content-Range: bytes " + from + "-" + (total - 1) + "/"
                    + total + "\r\n", total - from);
        } else {
            sendHead(aOut, 200, headers, total);
        }
        try (RandomAccessFile in = new RandomAccessFile(aFile, "r")) {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                aOut.write(buf, 0, n);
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
