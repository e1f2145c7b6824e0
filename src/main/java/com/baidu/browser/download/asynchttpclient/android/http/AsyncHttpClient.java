/*
 * Runs HTTP GETs on daemon pool threads through one pooled Apache HttpClient, and follows
 * redirects itself so each hop is reported. get registers a Request under its key before running
 * it, and the Request takes itself out again when it ends. cancelRequests detaches a key's whole
 * list, flags each request as cancelled and aborts its live HttpGet. Each Request gives its
 * handler exactly one ending stage (success, failure or paused), because end() lets only its first
 * caller through. The only state shared across threads is mRequests, under its own lock, and each
 * Request's flags.
 */
package com.baidu.browser.download.asynchttpclient.android.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Streaming HTTP client: each GET runs on a background thread and hands its stages to a
 * BinaryHttpResponseHandler on that thread. Requests are kept under a key so that
 * cancelRequests can stop them. Routes follow the JVM's proxy settings (http.proxyHost,
 * http.proxyPort, http.nonProxyHosts).
 */
public class AsyncHttpClient {

    private static final int MAX_REDIRECTS = 10;
    private static final int MAX_CONNECTIONS = 100;
    /**
     * Captures the start offset and the total size of a Content-Range value. For example, "bytes
     * 1000-1999/5000" gives 1000 and 5000. The end offset is matched but not kept, and a total of
     * "*" does not match.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(\\d+)-\\d+/(\\d+)");

    /**
     * Redirect handling is switched off so that Request.run follows each 3xx itself, calls
     * onRedirect for every hop and stops at MAX_REDIRECTS.
     */
    private final CloseableHttpClient mHttpClient = HttpClients.custom().useSystemProperties()
            .disableRedirectHandling().setConnectionManager(connectionManager()).build();
    /**
     * A cached pool starts a new thread whenever all of its threads are busy, so requests never
     * queue behind one another. Daemon threads do not keep the process alive.
     */
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable aRunnable) {
            Thread thread = new Thread(aRunnable, "AsyncHttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Maps each key to its live requests and is guarded by its own monitor. A key is dropped when
     * its list empties, or all at once by cancelRequests.
     */
    private final Map<String, List<Request>> mRequests = new HashMap<String, List<Request>>();
    /**
     * Read by Request.execute for every hop, where it becomes the connect, socket and pool-lease
     * timeout.
     */
    private int mTimeout = 10000;

    /**
     * Plain sockets serve http and TlsSocketFactory serves https. The per-route limit equals the
     * total, so a single host may use the whole pool of 100.
     */
    private static PoolingHttpClientConnectionManager connectionManager() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory()).build());
        manager.setMaxTotal(MAX_CONNECTIONS);
        manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        return manager;
    }

    /**
     * Sets the connect and read timeout in milliseconds.
     */
    public void setTimeout(int aTimeout) {
        mTimeout = aTimeout;
    }

    /**
     * Starts a GET on a background thread.
     *
     * @param aKey     the key that cancelRequests stops it by
     * @param aUrl     the URL
     * @param aHeaders request headers, such as Range
     * @param aParams  query parameters added to the URL, or null
     * @param aHandler receives the stages
     */
    public void get(String aKey, String aUrl, HashMap<String, String> aHeaders,
            HashMap<String, String> aParams, BinaryHttpResponseHandler aHandler) {
        // The request is registered before it is submitted, so a cancelRequests that arrives
        // before its thread starts still finds it.
        Request request = new Request(aKey, aUrl, aHeaders, aParams, aHandler);
        synchronized (mRequests) {
            List<Request> requests = mRequests.get(aKey);
            if (requests == null) {
                requests = new ArrayList<Request>();
                mRequests.put(aKey, requests);
            }
            requests.add(request);
        }
        mThreadPool.execute(request);
    }

    /**
     * Stops the requests of aKey; each ends with onPaused unless it had already ended. Called
     * from a request's own callback, that request's onPaused comes before this returns.
     *
     * @param aMayInterruptIfRunning also interrupt a request thread still inside its ending
     *                               callback (such as a wait before a retry)
     * @param aHandler               the requests' handler; they are found by aKey alone
     */
    public void cancelRequests(String aKey, boolean aMayInterruptIfRunning,
            BinaryHttpResponseHandler aHandler) {
        List<Request> requests;
        // The list is taken out under the lock and cancelled outside it, so an onPaused that
        // cancel calls on this thread runs without holding mRequests.
        synchronized (mRequests) {
            requests = mRequests.remove(aKey);
        }
        // The list is null when the key has no live request or was already cancelled; then nothing
        // happens.
        if (requests != null) {
            for (Request request : requests) {
                request.cancel(aMayInterruptIfRunning);
            }
        }
    }

    /**
     * Does nothing when cancelRequests has already detached the list. If a later get made a new
     * list for the same key, this request is not in it, so remove returns false.
     */
    private void remove(Request aRequest) {
        synchronized (mRequests) {
            List<Request> requests = mRequests.get(aRequest.mKey);
            if (requests != null && requests.remove(aRequest) && requests.isEmpty()) {
                mRequests.remove(aRequest.mKey);
            }
        }
    }

    /**
     * https on javax.net.ssl's default socket factory, the host name checked in the handshake.
     * httpclient's SSLConnectionSocketFactory cannot initialise beside the platform's own
     * org.apache.http.conn.ssl classes.
     */
    private static final class TlsSocketFactory extends PlainConnectionSocketFactory
            implements LayeredConnectionSocketFactory {
        /**
         * Opens the plain TCP connection and wraps it in TLS at once, naming the host from aHost
         * for the handshake.
         */
        @Override
        public Socket connectSocket(int aTimeout, Socket aSocket, HttpHost aHost,
                InetSocketAddress aRemote, InetSocketAddress aLocal, HttpContext aContext)
                throws IOException {
            Socket socket = super.connectSocket(aTimeout, aSocket, aHost, aRemote, aLocal, aContext);
            return createLayeredSocket(socket, aHost.getHostName(), aRemote.getPort(), aContext);
        }

        @Override
        public Socket createLayeredSocket(Socket aSocket, String aTarget, int aPort,
                HttpContext aContext) throws IOException {
            // Passing autoClose as true means that closing the TLS socket also closes the plain
            // socket beneath it.
            SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(aSocket, aTarget, aPort, true);
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
            // The handshake runs here, so a certificate or host-name mismatch surfaces as an
            // IOException while connecting, before any request is sent.
            socket.startHandshake();
            return socket;
        }
    }

    /** One GET, run once on a pool thread. */
    private final class Request implements Runnable {
        private final String mUrl;
        private final HashMap<String, String> mHeaders;
        private final HashMap<String, String> mParams;
        private final BinaryHttpResponseHandler mHandler;
        private final String mKey;
        /**
         * Set by cancel from any thread and polled by run between stages and before every body
         * read.
         */
        private volatile boolean mCancelled;
        /**
         * The current hop's GET, published so that cancel on another thread can abort a connect or
         * read that is blocked.
         */
        private volatile HttpGet mGet;
        /**
         * Guarded by this. It is null before run starts and after its finally block clears it, and
         * cancel uses it to recognise its own thread.
         */
        private Thread mThread;
        private boolean mEnded;
        /**
         * Stays 0 until the first response, and that 0 is what onPaused receives when the cancel
         * came earlier.
         */
        private int mStatus;

        Request(String aKey, String aUrl, HashMap<String, String> aHeaders,
                HashMap<String, String> aParams, BinaryHttpResponseHandler aHandler) {
            mKey = aKey;
            mUrl = aUrl;
            mHeaders = aHeaders;
            mParams = aParams;
            mHandler = aHandler;
        }

        @Override
        public void run() {
            // Recording the thread lets cancel tell whether it was called from this request's own
            // callback, and which thread to interrupt.
            synchronized (this) {
                mThread = Thread.currentThread();
            }
            CloseableHttpResponse response = null;
            try {
                // A request cancelled before its thread ran skips onStart; its onPaused still
                // comes from the finally block.
                if (!mCancelled) {
                    mHandler.onStart();
                }
                // A malformed URL throws here and is reported through onFailure.
                URIBuilder builder = new URIBuilder(mUrl);
                if (mParams != null) {
                    for (Map.Entry<String, String> param : mParams.entrySet()) {
                        builder.addParameter(param.getKey(), param.getValue());
                    }
                }
                URI uri = builder.build();
                // redirects counts hops already followed. At redirects == 10 the 11th response is
                // kept even when it is a 3xx, and the status check below then fails it, so at most
                // 10 redirects are followed.
                for (int redirects = 0; ; redirects++) {
                    response = execute(uri);
                    mStatus = response.getStatusLine().getStatusCode();
                    Header location = response.getFirstHeader("Location");
                    // A 3xx without a Location header also leaves the loop, and then fails as an
                    // HttpResponseException.
                    if (mStatus / 100 != 3 || location == null || redirects == MAX_REDIRECTS) {
                        break;
                    }
                    uri = URIUtils.resolve(uri, location.getValue());
                    // Closing the previous response before the next hop gives its connection back
                    // to the pool.
                    response.close();
                    if (!mCancelled) {
                        mHandler.onRedirect(uri.toString());
                    }
                }
                if (mStatus != 200 && mStatus != 206) {
                    throw new HttpResponseException(mStatus,
                            response.getStatusLine().getReasonPhrase());
                }
                // read returns at once when the request was cancelled, so no body stage is
                // delivered.
                read(response);
                response.close();
                // The bytes have already gone to onDownload, which is why onSuccess gets an empty
                // array.
                if (!mCancelled && end()) {
                    mHandler.onSuccess(new byte[0]);
                }
            } catch (Throwable e) {
                if (!mCancelled && end()) {
                    mHandler.onFailure(e);
                }
            } finally {
                // Closing again here covers the paths that threw before the normal close.
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (Exception e) {
                    // the connection is dropped either way
                }
                // Under the lock, clearing mThread stops cancel from interrupting this thread from
                // now on. Clearing the interrupt flag keeps an interrupt meant for this request
                // from reaching the pool thread's next task.
                synchronized (this) {
                    mThread = null;
                    Thread.interrupted();
                }
                // The request leaves mRequests before onPaused, so the handler can start a new
                // request under the same key from inside that callback.
                remove(this);
                // A cancelled request that has not ended yet is paused here. If cancel already
                // paused it from its own thread, end() returns false.
                if (mCancelled && end()) {
                    mHandler.onPaused(mStatus);
                }
            }
        }

        /**
         * setHeader replaces any header of the same name, so each caller header appears once on
         * every hop, a Range header included.
         */
        private CloseableHttpResponse execute(URI aUri) throws Exception {
            HttpGet get = new HttpGet(aUri);
            get.setConfig(RequestConfig.custom().setConnectTimeout(mTimeout)
                    .setSocketTimeout(mTimeout).setConnectionRequestTimeout(mTimeout).build());
            if (mHeaders != null) {
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    get.setHeader(header.getKey(), header.getValue());
                }
            }
            // mGet is published before mCancelled is checked. If cancel ran before this point, it
            // saw no GET to abort, and this check aborts it; if cancel runs after, it finds this
            // GET. Either way an aborted GET makes the execute call throw.
            mGet = get;
            if (mCancelled) {
                get.abort();
            }
            return mHttpClient.execute(get);
        }

        private void read(CloseableHttpResponse aResponse) throws Exception {
            if (mCancelled) {
                return;
            }
            mHandler.onGetResponse(aResponse);
            // 206 means the server honoured the Range header.
            mHandler.onContinueDownload(mStatus == 206 ? 1 : 0);
            HttpEntity entity = aResponse.getEntity();
            // Content-Length, or -1 when the reply gives none.
            long length = entity.getContentLength();
            long pos = 0;
            Header range = aResponse.getFirstHeader("Content-Range");
            // With no Content-Range header the matcher runs on an empty string, so find fails.
            Matcher matcher = CONTENT_RANGE.matcher(range == null ? "" : range.getValue());
            // For a 206 with "bytes 1000-1999/5000", positions start at 1000 and the reported
            // length is the whole file's 5000. A 206 without a readable Content-Range keeps its
            // Content-Length and positions start at 0.
            if (mStatus == 206 && matcher.find()) {
                pos = Long.parseLong(matcher.group(1));
                length = Long.parseLong(matcher.group(2));
            }
            // A 200 without Content-Length gives -1, and onFileLengthRec is not called.
            if (length >= 0 && !mCancelled) {
                mHandler.onFileLengthRec(length);
            }
            InputStream in = entity.getContent();
            // One buffer is reused for every read, so the handler must copy aData before
            // onDownload returns.
            byte[] buffer = new byte[mHandler.getBufSize()];
            int count;
            // cancel is checked before each read, and an abort makes a blocked read throw.
            while (!mCancelled && (count = in.read(buffer)) != -1) {
                if (!mCancelled) {
                    mHandler.onDownload(buffer, count, pos);
                }
                // pos still advances when the callback was skipped, so positions stay aligned with
                // the stream.
                pos += count;
            }
        }

        /** True for the first of the ending stages only. */
        private synchronized boolean end() {
            boolean first = !mEnded;
            mEnded = true;
            return first;
        }

        void cancel(boolean aMayInterruptIfRunning) {
            boolean ownThread;
            synchronized (this) {
                mCancelled = true;
                // ownThread is true when cancel is called from inside one of this request's own
                // callbacks.
                ownThread = mThread == Thread.currentThread();
                // The interrupt only goes out once an ending stage has begun and to another
                // thread, to break a wait inside that ending callback. A running transfer is
                // stopped by the abort below instead.
                if (aMayInterruptIfRunning && mEnded && mThread != null && !ownThread) {
                    mThread.interrupt();
                }
            }
            HttpGet get = mGet;
            if (get != null) {
                get.abort();
            }
            // On its own thread, run's finally block has not been reached yet, so onPaused is sent
            // now, before cancelRequests returns. The later check in finally then gets false from
            // end().
            if (ownThread && end()) {
                mHandler.onPaused(mStatus);
            }
        }
    }
}
