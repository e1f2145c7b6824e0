/*
 * Drives BdDLManager, and in the last test the chooser's header download through BdDownloadHelper,
 * against two servers. The stub server serves plain files; HoldServer is used for transfers that
 * must stall half-way or answer Range with 200. Every IDLCallback event is recorded as "event key"
 * in mEvents, and tests wait on those strings, on files in mDir and on the status column of
 * bddownloadtable, read through a separate read-only connection. The engine keeps singletons
 * across tests, so setUp and tearDown both call resetSingletons, which stops the task center's
 * work thread and HTTP pool before dropping the instances. The stored status codes the tests rely
 * on are 1 running, 2 paused, 4 success and 5 fail.
 */
package com.baidu.browser.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.android.appswitchsdk.app.AppSwitchActivity;
import com.baidu.android.appswitchsdk.utils.BdDownloadHelper;
import com.baidu.android.appswitchsdk.utils.BdDownloadHelper.DownloadStatus;
import com.baidu.android.appswitchsdk.utils.BdResConstants;
import com.baidu.android.widget.BdSquareProgressView;
import com.baidu.browser.download.asynchttpclient.android.http.AsyncHttpClient;
import com.baidu.browser.download.callback.IDLCallback;
import com.baidu.browser.download.client.BdDLClientFactory;
import com.baidu.browser.download.database.BdDLDatabaseManager;
import com.baidu.browser.download.task.BdDLTaskcenter;
import com.baidu.browser.download.task.BdDLinfo;
import com.baidu.browser.download.task.BdDLinfo.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * The download jobs driven through BdDLManager, as BdDownloadHelper uses it, against servers on
 * 127.0.0.1: the stub server for plain files, and a server of the test's own (HoldServer) where a
 * transfer must stop half-way or ignore Range.
 */
@RunWith(RobolectricTestRunner.class)
public class BdDLManagerTest {
    /**
     * 100000 seeded random bytes, the same on every run; HoldServer serves them for every path, so
     * its half-way point is byte 50000.
     */
    static final byte[] DATA = bytes(100000, 1);

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;
    private StubServer mStub;
    private HoldServer mHold;
    private String mDir;
    /**
     * Copy-on-write lists, because callbacks add to them from engine threads while the test thread
     * reads them.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<String>();
    /**
     * The error text of each onFail, in order; the first is checked for the 404.
     */
    private final List<String> mErrors = new CopyOnWriteArrayList<String>();
    /** The keys of each list that onRefresh gets. */
    private final List<List<String>> mRefreshes = new CopyOnWriteArrayList<List<String>>();

    @Before
    public void setUp() throws Exception {
        // The engine singletons must be dropped before init, so they are built on this test's
        // application.
        resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers space for the external storage directory, which the download code checks
        // before writing.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 9999, 9999, 9999);
        setNetwork(ConnectivityManager.TYPE_WIFI, null);
        // Downloads go to dl/ on the fake external storage; file paths are built by appending
        // names, so the folder ends with a slash.
        mDir = new File(Environment.getExternalStorageDirectory(), "dl").getPath() + "/";
        // The stub serves the files that serve writes under files/ in the temp root.
        mStub = StubServer.start(0, mTemp.getRoot());
        mHold = new HoldServer();
    }

    @After
    public void tearDown() throws Exception {
        // Releases any HoldServer reply still waiting on mRelease, so its handler thread ends
        // before the server stops.
        mHold.mRelease.countDown();
        mHold.mServer.stop(0);
        mStub.stop();
        // Only the offline test sets the proxy, but clearing it every time keeps the next test
        // free of it.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Resets again, so a test's running transfers do not carry over into the next test.
        resetSingletons();
    }

    @Test
    public void downloadSavesTheFileUnderItsNameAndRecordsSuccess() throws Exception {
        serve("app/a.bin", DATA);
        BdDLManager manager = init();
        // download returns the key it was given.
        assertEquals("k1", manager.download("k1", stub("app/a.bin"), "a.bin", null, mDir, 0));

        awaitEvent("success k1");
        // eventsOf keeps the first event of each kind, so the many receive events count once.
        assertEquals(Arrays.asList("start k1", "receive k1", "success k1"), eventsOf("k1"));
        assertArrayEquals(DATA, read(mDir + "a.bin"));
        // No .dltmp file is left after success.
        assertFalse(new File(mDir + "a.bin.dltmp").exists());
        assertEquals(Status.SUCCESS, manager.getTaskInfo("k1").mStatus);
        // 4 is the stored code for success.
        awaitDbStatus("k1", 4);
        // Exactly one request reached the stub.
        assertEquals(Arrays.asList("GET " + stub("app/a.bin")), mStub.getRequestLines());
    }

    @Test
    public void aRestartedWorkThreadStartsTheNextDownload() throws Exception {
        serve("a.bin", DATA);
        BdDLManager manager = init();
        // Stops and restarts the work thread before any download; the test passes only if the
        // restarted thread picks up the queued task.
        BdDLTaskcenter.getInstance(null).stopWorkThread();
        BdDLTaskcenter.getInstance(null).restartWorkThread();
        manager.download("k1", stub("a.bin"), "a.bin", null, mDir, 0);
        awaitEvent("success k1");
    }

    @Test
    public void pauseAndResumeContinueWithRangeFromTheBytesOnDisk() throws Exception {
        BdDLManager manager = init();
        // HoldServer stalls at 50000 bytes, so the pause lands part-way through.
        long partial = startAndPause(manager, "k1", "p.bin");
        assertEquals(Status.PAUSED, manager.getTaskInfo("k1").mStatus);
        // isManual is 1 for a user pause, unlike the 0 left by a network loss.
        assertEquals(1, manager.getTaskInfo("k1").isManual);
        // 2 is the stored code for paused.
        awaitDbStatus("k1", 2);

        manager.resume("k1");
        awaitEvent("success k1");
        // The first request asks for bytes=0- and the resume asks from the length of the .dltmp
        // file; both get 206. The resumed reply starts past 0, so HoldServer sends it without
        // holding.
        assertEquals(Arrays.asList("/p.bin bytes=0- 206", "/p.bin bytes=" + partial + "- 206"),
                mHold.mRequests);
        assertArrayEquals(DATA, read(mDir + "p.bin"));
    }

    @Test
    public void aRangeRequestAnswered200RestartsFromZero() throws Exception {
        // With Range ignored, every reply is a 200 with the whole file.
        mHold.mIgnoreRange = true;
        BdDLManager manager = init();
        long partial = startAndPause(manager, "k1", "z.bin");
        // Turns off the stall, because the restarted reply begins at byte 0 and would otherwise
        // wait on mRelease.
        mHold.mHalfway = false;

        manager.resume("k1");
        awaitEvent("success k1");
        // The resume still asks from partial, but a 200 body starts at 0. The file matching DATA
        // shows the engine started over instead of appending.
        assertEquals("/z.bin bytes=" + partial + "- 200", mHold.mRequests.get(1));
        assertArrayEquals(DATA, read(mDir + "z.bin"));
    }

    @Test
    public void missingFileRefusedConnectionAndConnectTimeoutEndInFail() throws Exception {
        BdDLManager manager = init();
        // missing.bin was never written under files/, so the stub answers 404.
        manager.download("k1", stub("missing.bin"), "e.bin", null, mDir, 0);
        awaitEvent("fail k1");
        assertEquals(Status.FAIL, manager.getTaskInfo("k1").mStatus);
        awaitDbStatus("k1", 5);
        // The error text passed to onFail names the 404 status.
        assertTrue(mErrors.toString(), mErrors.get(0).contains("404"));

        // After a 200 reply to its Range request the task cannot resume, so a refused connection
        // fails at once instead of waiting to retry.
        mHold.mIgnoreRange = true;
        startAndPause(manager, "k2", "r.bin");
        // Stopping the server makes the resume's connection be refused.
        mHold.mServer.stop(0);
        manager.resume("k2");
        awaitEvent("fail k2");
        assertEquals(Status.FAIL, manager.getTaskInfo("k2").mStatus);
        awaitDbStatus("k2", 5);

        // A listener whose backlog is full never completes the connection.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Keeps every socket open, so the listener's backlog stays full.
            List<Socket> queued = new ArrayList<Socket>();
            try {
                while (true) {
                    Socket socket = new Socket();
                    queued.add(socket);
                    // Connects with a 200 ms timeout until one attempt times out, which is the
                    // sign that the backlog has no room left.
                    socket.connect(full.getLocalSocketAddress(), 200);
                }
            } catch (SocketTimeoutException e) {
                // the backlog is full
            }
            ((AsyncHttpClient) ReflectionHelpers.getField(BdDLTaskcenter.getInstance(null),
                    "mHttpClient")).setTimeout(300);
            // Before this download the client timeout was cut to 300 ms, so the connection that
            // never completes fails quickly.
            manager.download("k3", "http://127.0.0.1:" + full.getLocalPort() + "/t.bin", "t.bin",
                    null, mDir, 0);
            awaitEvent("fail k3");
            assertEquals(Status.FAIL, manager.getTaskInfo("k3").mStatus);
            // Closes the queued sockets only after the fail; try-with-resources then closes the
            // listener.
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    @Test
    public void pauseAllStopsRunningTasksAndTheClientsResumeAllContinuesThem() throws Exception {
        BdDLManager manager = init();
        // Both requests reach HoldServer's half-way stall, so each task is mid-transfer when it is
        // paused.
        manager.download("k1", mHold.url("/a.bin"), "a.bin", null, mDir, 0);
        manager.download("k2", mHold.url("/b.bin"), "b.bin", null, mDir, 0);
        awaitEvent("receive k1");
        awaitEvent("receive k2");

        manager.pauseAll();
        awaitEvent("pause k1");
        awaitEvent("pause k2");
        // The .dltmp length stays the same over 200 ms, showing the paused transfer has stopped
        // writing.
        long partial = new File(mDir + "a.bin.dltmp").length();
        Thread.sleep(200);
        assertEquals(partial, new File(mDir + "a.bin.dltmp").length());
        assertEquals(Status.PAUSED, manager.getTaskInfo("k2").mStatus);

        // resumeAll is called on the client, not the manager; the resumed replies start past 0, so
        // they are not held.
        manager.getClient().resumeAll();
        awaitEvent("success k1");
        awaitEvent("success k2");
        assertTrue(mHold.mRequests.contains("/a.bin bytes=" + partial + "- 206"));
        assertArrayEquals(DATA, read(mDir + "a.bin"));
        assertArrayEquals(DATA, read(mDir + "b.bin"));
    }

    @Test
    public void httpsDownloadIsCheckedAgainstTheTrustedCertificate() throws Exception {
        char[] password = "secret".toCharArray();
        File store = new File(mTemp.getRoot(), "tls.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"),
                "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA", "-alias", "tls",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // Exit code 0 means the store was written.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        // The same store acts as the server's key store and as the trust store of a client that
        // should accept it.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // An HttpsServer on a free port that answers every path with DATA.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", aExchange -> {
            aExchange.sendResponseHeaders(200, DATA.length);
            aExchange.getResponseBody().write(DATA);
            aExchange.close();
        });
        server.start();
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/s.bin";
        // Keeps the JVM default so finally can restore it, since setDefault changes it for the
        // whole process.
        SSLContext platform = SSLContext.getDefault();
        BdDLManager manager = init();
        try {
            // The platform's trust store does not know the certificate.
            manager.download("k1", url, "u.bin", null, mDir, 0);
            awaitEvent("fail k1");

            // The second download succeeds only with the test's context installed as the JVM
            // default.
            SSLContext.setDefault(tls);
            manager.download("k2", url, "s.bin", null, mDir, 0);
            awaitEvent("success k2");
            assertArrayEquals(DATA, read(mDir + "s.bin"));

            // A playlist may name its segments by absolute https URLs.
            serve("v/tls.m3u8", ("#EXTM3U\n#EXTINF:10,\n" + url + "\n#EXT-X-ENDLIST\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The playlist names its one segment by the https URL; the segment is saved as
            // tls-0.ts, the base name followed by its index.
            manager.download("m", stub("v/tls.m3u8"), "tls.m3u8", null, mDir, 0);
            awaitEvent("success m");
            assertArrayEquals(DATA, read(mDir + "tls-0.ts"));
        } finally {
            SSLContext.setDefault(platform);
            server.stop(0);
        }
    }

    @Test
    public void cancelRemovesTasksFromMemoryDiskAndDatabase() throws Exception {
        serve("a.bin", DATA);
        serve("b.bin", DATA);
        BdDLManager manager = init();
        manager.download("a", stub("a.bin"), "a.bin", null, mDir, 0);
        manager.download("b", stub("b.bin"), "b.bin", null, mDir, 0);
        awaitEvent("success a");
        awaitEvent("success b");
        // c is left paused, with a .dltmp file on disk.
        startAndPause(manager, "c", "c.bin");

        // cancel removes a finished task with its file and row; b is left as it was.
        manager.cancel("a");
        awaitEvent("cancel a");
        assertGone(manager, "a", "a.bin");
        assertEquals(Status.SUCCESS, manager.getTaskInfo("b").mStatus);

        // cancelAllDownloading removes the unfinished c and keeps the finished b.
        manager.cancelAllDownloading();
        assertGone(manager, "c", "c.bin");
        assertEquals(Status.SUCCESS, manager.getTaskInfo("b").mStatus);

        // cancelAllDownloaded removes b, which leaves no task at all.
        manager.cancelAllDownloaded();
        assertGone(manager, "b", "b.bin");
        assertTrue(manager.getAllInfo().isEmpty());
    }

    @Test
    public void restartRestoresTasksAndMigratesOldRowsOnce() throws Exception {
        serve("r.bin", DATA);
        // Prepares a 1000-byte .dltmp for a task stored as running, a finished d.bin, and o.apk
        // for the old-table row.
        write(mDir + "r.bin.dltmp", Arrays.copyOf(DATA, 1000));
        write(mDir + "d.bin", DATA);
        write(mDir + "o.apk", bytes(10, 2));
        BdDLDatabaseManager db = BdDLDatabaseManager.getInstance(mApp);
        // running is stored with status 1 under its .dltmp name, done with status 4 under its
        // final name; both have DATA.length as total.
        db.insert("running", stub("r.bin"), "r.bin.dltmp", mDir, 1, "http", 3, "normal", 1L, 0, 0,
                0L, DATA.length, "normal", "");
        db.insert("done", stub("d.bin"), "d.bin", mDir, 4, "http", 3, "normal", 2L, 0, 0, 3L,
                DATA.length, "normal", "");
        // A downloads table in downloads.db with the old columns, holding one row at status 200
        // with 10 of 10 bytes; the test expects it to become a finished task in bddownloadtable.
        SQLiteDatabase old = mApp.openOrCreateDatabase("downloads.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, uri TEXT, _data TEXT,"
                + " total_bytes INTEGER, current_bytes INTEGER, status INTEGER, control INTEGER,"
                + " createdtime INTEGER, completetime INTEGER, referer TEXT)");
        ContentValues row = new ContentValues();
        row.put("uri", "http://old.example/o.apk");
        row.put("_data", mDir + "o.apk");
        row.put("total_bytes", 10);
        row.put("current_bytes", 10);
        row.put("status", 200);
        old.insert("downloads", null, row);
        old.close();

        // init reads both databases and queues the running task again.
        BdDLManager manager = init();
        // The task saved as RUNNING is queued again and resumes from its 1000 bytes.
        awaitEvent("success running");
        assertArrayEquals(DATA, read(mDir + "r.bin"));
        assertEquals(Status.SUCCESS, manager.getTaskInfo("done").mStatus);
        // The old row becomes exactly one task, and that task is finished.
        assertEquals(1, countOldUrl(manager));
        // The old table is emptied, so its row is never migrated a second time.
        try (SQLiteDatabase db2 = mApp.openOrCreateDatabase("downloads.db", 0, null);
                Cursor c = db2.rawQuery("SELECT * FROM downloads", null)) {
            assertEquals(0, c.getCount());
        }
        try (SQLiteDatabase db2 = mApp.openOrCreateDatabase(BdDLDatabaseManager.DB_NAME, 0, null);
                Cursor c = db2.rawQuery("SELECT current FROM bddownloadtable WHERE url=?",
                        new String[] {"http://old.example/o.apk"})) {
            assertTrue(c.moveToFirst());
            // The migrated row keeps the old current_bytes of 10 as current.
            assertEquals(10, c.getLong(0));
        }
        awaitDbStatus("running", 4);

        // A second start with fresh singletons still finds running as finished and the old URL
        // only once, so the migration ran a single time.
        resetSingletons();
        manager = init();
        assertEquals(Status.SUCCESS, manager.getTaskInfo("running").mStatus);
        assertEquals(1, countOldUrl(manager));
    }

    @Test
    public void m3u8DownloadSavesSegmentsAndNamesThemInThePlaylist() throws Exception {
        byte[] seg0 = bytes(3000, 3);
        byte[] seg1 = bytes(2000, 4);
        serve("v/seg0.ts", seg0);
        serve("v/seg1.ts", seg1);
        // The first segment is named relative to the playlist's folder, the second by an absolute
        // path; both resolve under v/.
        serve("v/list.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,first\nseg0.ts\n"
                + "#EXTINF:5.0,\n/v/seg1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        BdDLManager manager = init();
        manager.download("m", stub("v/list.m3u8"), "list.m3u8", null, mDir, 0);

        awaitEvent("success m");
        // mDownloadStyle marks the task as a playlist download.
        assertEquals("m3u8", manager.getTaskInfo("m").mDownloadStyle);
        // Segments are saved as list-0.ts and list-1.ts by their position in the playlist.
        assertArrayEquals(seg0, read(mDir + "list-0.ts"));
        assertArrayEquals(seg1, read(mDir + "list-1.ts"));
        List<String> lines = Files.readAllLines(new File(mDir + "list.m3u8").toPath());
        assertTrue(lines.toString(), lines.contains("file://" + mDir + "list-0.ts"));
        assertTrue(lines.toString(), lines.contains("file://" + mDir + "list-1.ts"));
    }

    @Test
    public void aFailedOrCancelledM3u8RemovesOnlyItsOwnFiles() throws Exception {
        serve("a.bin", DATA);
        serve("v/seg0.ts", bytes(3000, 3));
        // The second segment of bad.m3u8 is missing, so that task fails.
        serve("v/bad.m3u8", ("#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nmissing.ts\n"
                + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        serve("v/list.m3u8", "#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXT-X-ENDLIST\n"
                .getBytes(StandardCharsets.UTF_8));
        BdDLManager manager = init();
        manager.download("a", stub("a.bin"), "a.bin", null, mDir, 0);
        awaitEvent("success a");

        manager.download("f", stub("v/bad.m3u8"), "bad.m3u8", null, mDir, 0);
        awaitEvent("fail f");
        // a.bin belongs to another task in the same folder and must survive the failed playlist's
        // cleanup.
        assertArrayEquals(DATA, read(mDir + "a.bin"));

        manager.download("m", stub("v/list.m3u8"), "list.m3u8", null, mDir, 0);
        awaitEvent("success m");
        manager.cancel("m");
        // Cancelling a finished playlist removes it together with its segment files.
        assertGone(manager, "m", "list.m3u8");
        assertFalse(new File(mDir + "list-0.ts").exists());
        assertArrayEquals(DATA, read(mDir + "a.bin"));
    }

    @Test
    public void goingOfflinePausesRunningTasksAndComingBackResumesThem() throws Exception {
        BdDLManager manager = init();
        List<String> changes = new CopyOnWriteArrayList<String>();
        // The receiver's listener reports the last and new network names; the strings it gives are
        // wifi and nonet.
        manager.getReceiver().setListener((aLast, aNew) -> changes.add(aLast + ">" + aNew));
        manager.download("k1", mHold.url("/n.bin"), "n.bin", null, mDir, 0);
        awaitEvent("receive k1");
        // Counts the refreshes before going offline, so the one caused by the pause can be found
        // by index.
        int refreshes = mRefreshes.size();

        // Removes the active network and sends the connectivity broadcast the receiver listens
        // for.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitEvent("pause k1");
        // The pause of every type refreshes each client's list with its own tasks.
        waitFor("a refresh", () -> mRefreshes.size() > refreshes);
        assertEquals(Arrays.asList("k1"), mRefreshes.get(refreshes));
        assertEquals(Arrays.asList("wifi>nonet"), changes);
        assertEquals(Status.PAUSED, manager.getTaskInfo("k1").mStatus);
        // 0 marks a pause the user did not make, which is the kind resumed when the network
        // returns.
        assertEquals(0, manager.getTaskInfo("k1").isManual);
        awaitDbStatus("k1", 2);
        long partial = new File(mDir + "n.bin.dltmp").length();

        // Back on Wi-Fi, the task center's probe of its fixed host reaches the stub server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The probe goes through the proxy to the stub; the single request there is that probe.
        System.setProperty("http.proxyPort", String.valueOf(mStub.getPort()));
        setNetwork(ConnectivityManager.TYPE_WIFI, null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitEvent("success k1");
        assertEquals(Arrays.asList("wifi>nonet", "nonet>wifi"), changes);
        assertEquals(1, mStub.getRequestLines().size());
        // The resume asks HoldServer for the bytes from the partial length.
        assertEquals("/n.bin bytes=" + partial + "- 206", mHold.mRequests.get(1));
        assertArrayEquals(DATA, read(mDir + "n.bin"));
    }

    @Test
    public void atMostThreeNormalTasksRunAndAWaitingOneTakesAFreedPlace() throws Exception {
        BdDLManager manager = init();
        for (int i = 1; i <= 4; i++) {
            // HoldServer holds each reply from byte 0 at half-way, so none of the four tasks can
            // finish before mRelease.
            manager.download("k" + i, mHold.url("/l" + i), "l" + i, null, mDir, 0);
            // keeps the order of the waiting queue by creation time
            Thread.sleep(2);
        }
        // Only three requests arrive, and the fourth task stays READY.
        waitFor("three running", () -> mHold.mRequests.size() == 3);
        assertEquals(Arrays.asList(Status.RUNNING, Status.RUNNING, Status.RUNNING, Status.READY),
                statuses(manager));

        // A manual pause frees a running place, and k4 takes it.
        manager.pause("k1");
        waitFor("the fourth running", () -> manager.getTaskInfo("k4").mStatus == Status.RUNNING);
        assertEquals(Arrays.asList(Status.PAUSED, Status.RUNNING, Status.RUNNING, Status.RUNNING),
                statuses(manager));
        // Releasing the held replies lets the three running tasks finish; k1 stays paused.
        mHold.mRelease.countDown();
        awaitEvent("success k2");
        awaitEvent("success k3");
        awaitEvent("success k4");
    }

    @Test
    public void headAppDownloadFromTheChooserPausesResumesAndOffersInstall() throws Exception {
        // A mobile network with an APN name; here the download starts only from the button.
        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmnet");
        // No finished apk, so the header offers the download.
        new File(BdResConstants.DOWNLOAD_PATH_FILE).delete();
        // The header link points at HoldServer, whose half-way stall keeps the transfer running
        // while the test pauses it.
        mApp.getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("key_header_package_link", mHold.url("/app.apk")).commit();
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/page"));
        AppSwitchActivity activity =
                Robolectric.buildActivity(AppSwitchActivity.class, target).setup().get();
        ListView list = activity.findViewById(id(activity, "activityList"));
        // The header is the adapter's first row, and its views are looked up by resource name
        // through id().
        View header = list.getAdapter().getView(0, null, list);
        Button download = header.findViewById(id(activity, "btnDownload"));
        BdSquareProgressView indicator = header.findViewById(id(activity, "downloadIndicator"));
        Button ok = activity.findViewById(id(activity, "btnOk"));
        List<DownloadStatus> events = new CopyOnWriteArrayList<DownloadStatus>();
        // Collects the helper's download states, so the pause can be detected.
        BdDownloadHelper.getInstance(activity).addListener((aState, aExtra) -> events.add(aState));
        assertEquals(View.VISIBLE, download.getVisibility());

        // The first click starts the download, and OK stays disabled while it runs.
        download.performClick();
        assertFalse(ok.isEnabled());
        // Progress rises above 0 and stays below 100 while the reply is held.
        waitFor("a percentage", () -> indicator.getProgress() > 0);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertTrue(indicator.getProgress() < 100);

        // The second click pauses, and the button text changes to the resume string.
        download.performClick();
        waitFor("the pause", () -> events.contains(DownloadStatus.ONPAUSE));
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                "appswitch_btn_resume_downlaod", "string", activity.getPackageName())),
                download.getText().toString());

        // The third click resumes from the partial length; that reply is not held, so the download
        // completes and OK is enabled again.
        download.performClick();
        waitFor("OK enabled", () -> ok.isEnabled());
        assertArrayEquals(DATA, read(BdResConstants.DOWNLOAD_PATH_FILE));
        // The resume's Range starts at a positive byte and is answered 206.
        assertTrue(mHold.mRequests.get(1).matches("/app.apk bytes=[1-9][0-9]*- 206"));
        // On completion the activity starts the install intent for the saved apk.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File(BdResConstants.DOWNLOAD_PATH_FILE)), install.getData());
    }

    // ---- helpers ----

    private String stub(String aPath) {
        // URL of a file written by serve, on the stub server's port.
        return "http://127.0.0.1:" + mStub.getPort() + "/" + aPath;
    }

    private static int id(Context aContext, String aName) {
        // Looks up a resource id by name; getIdentifier returns 0 when there is none.
        return aContext.getResources().getIdentifier(aName, "id", aContext.getPackageName());
    }

    /**
     * Drops the engine's and the SDK's process-wide singletons, which keep the first context. The
     * work thread and the transfers end first, so that none of them makes a context-less center.
     */
    public static void resetSingletons() throws InterruptedException {
        // Only an initialised center has a thread and client to stop; getInstance(null) is used
        // here just to reach it.
        if (BdDLTaskcenter.isInited()) {
            BdDLTaskcenter center = BdDLTaskcenter.getInstance(null);
            center.stopWorkThread();
            // Waits up to 5 s for the work thread to end.
            ReflectionHelpers.<Thread>getField(center, "mThread").join(5000);
            AsyncHttpClient client = ReflectionHelpers.getField(center, "mHttpClient");
            if (client != null) {
                ExecutorService pool = ReflectionHelpers.getField(client, "mThreadPool");
                // shutdownNow interrupts the transfers, and the test fails if any is still running
                // after 10 s.
                pool.shutdownNow();
                assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
            }
        }
        // Closes the manager's open databases before its instance is dropped, so no connection
        // outlives it.
        Object db = ReflectionHelpers.getStaticField(BdDLDatabaseManager.class, "sInstance");
        for (String field : new String[] {"mDB", "mOldDB"}) {
            SQLiteDatabase open = db == null ? null : ReflectionHelpers.getField(db, field);
            if (open != null) {
                open.close();
            }
        }
        ReflectionHelpers.setStaticField(BdDLTaskcenter.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BdDLManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BdDLReceiver.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BdDLDatabaseManager.class, "sInstance", null);
        // The factory's normal client and the helper's instance also keep state across tests, so
        // they are cleared as well.
        ReflectionHelpers.setStaticField(BdDLClientFactory.class, "mNormalClient", null);
        ReflectionHelpers.setStaticField(BdDownloadHelper.class, "gInstance", null);
    }

    /** Sets the active network; a non-Wi-Fi one needs its APN name. */
    public static void setNetwork(int aType, String aExtraInfo) {
        // A connected, available network of the given type with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, aType,
                0, true, NetworkInfo.State.CONNECTED);
        // The extra info carries the APN name; it is null for Wi-Fi.
        shadowOf(info).setExtraInfo(aExtraInfo);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private BdDLManager init() {
        BdDLManager manager = BdDLManager.getInstance();
        manager.init(mApp);
        // Sets a fresh Recorder, so events go into this test's lists.
        manager.setCallback(new Recorder());
        return manager;
    }

    /** Starts aKey on the hold server, pauses it half-way and returns the bytes on disk. */
    private long startAndPause(BdDLManager aManager, String aKey, String aName) throws Exception {
        // Relies on HoldServer stalling at half-way, so the pause lands strictly between 0 and
        // DATA.length.
        aManager.download(aKey, mHold.url("/" + aName), aName, null, mDir, 0);
        awaitEvent("receive " + aKey);
        aManager.pause(aKey);
        awaitEvent("pause " + aKey);
        // The .dltmp length is the resume point that the next Range request should ask for.
        long partial = new File(mDir + aName + ".dltmp").length();
        assertTrue(partial > 0 && partial < DATA.length);
        return partial;
    }

    private void assertGone(BdDLManager aManager, String aKey, String aFile) throws Exception {
        // Waits for the task to leave memory, then checks that the final file, the .dltmp file and
        // the database row are all gone.
        waitFor(aKey + " removed", () -> aManager.getTaskInfo(aKey) == null);
        assertFalse(new File(mDir + aFile).exists());
        assertFalse(new File(mDir + aFile + ".dltmp").exists());
        assertNull(dbStatus(aKey));
    }

    private List<Status> statuses(BdDLManager aManager) {
        // Returns the statuses of k1 to k4, in that order.
        List<Status> result = new ArrayList<Status>();
        for (int i = 1; i <= 4; i++) {
            result.add(aManager.getTaskInfo("k" + i).mStatus);
        }
        return result;
    }

    private int countOldUrl(BdDLManager aManager) {
        // Counts the tasks with the migrated URL and checks each is finished; a count of 1 means
        // it was migrated once.
        int count = 0;
        for (BdDLinfo info : aManager.getAllInfo()) {
            if (info.mUrl.equals("http://old.example/o.apk")) {
                assertEquals(Status.SUCCESS, info.mStatus);
                count++;
            }
        }
        return count;
    }

    private List<String> eventsOf(String aKey) {
        List<String> result = new ArrayList<String>();
        for (String event : mEvents) {
            // Keeps the first event of each kind in arrival order, so start, receive, receive,
            // success gives start, receive, success; matching on a space before the key keeps k1
            // from also taking the events of k11.
            if (event.endsWith(" " + aKey) && !result.contains(event)) {
                result.add(event);
            }
        }
        return result;
    }

    private void awaitEvent(String aEvent) throws Exception {
        waitFor(aEvent, () -> mEvents.contains(aEvent));
    }

    private void awaitDbStatus(String aKey, int aStatus) throws Exception {
        waitFor(aKey + " stored as " + aStatus,
                () -> Integer.valueOf(aStatus).equals(dbStatus(aKey)));
    }

    /** The status code stored for aKey, or null without a row. */
    private Integer dbStatus(String aKey) {
        // Opens a separate read-only connection on every call, leaving the engine's open
        // connection untouched.
        String path = mApp.getDatabasePath(BdDLDatabaseManager.DB_NAME).getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT status FROM bddownloadtable WHERE key=?",
                        new String[] {aKey})) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    /** Polls aCondition for up to 20 s, running the main looper in between. */
    static void waitFor(String aWhat, BooleanSupplier aCondition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Checks the condition first, then the deadline, then runs the main looper and sleeps 10
        // ms before checking again.
        while (!aCondition.getAsBoolean()) {
            assertTrue("timed out waiting for " + aWhat, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void serve(String aPath, byte[] aBytes) throws IOException {
        // The stub serves files/<path> under its root, so this path matches stub(aPath).
        write(new File(mTemp.getRoot(), "files/" + aPath).getPath(), aBytes);
    }

    static void write(String aPath, byte[] aBytes) throws IOException {
        File file = new File(aPath);
        // Creates the parent folders before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), aBytes);
    }

    static byte[] read(String aPath) throws IOException {
        return Files.readAllBytes(new File(aPath).toPath());
    }

    static byte[] bytes(int aLength, long aSeed) {
        byte[] bytes = new byte[aLength];
        // A seeded Random gives the same bytes for the same seed on every run, and different seeds
        // keep the files distinct.
        new Random(aSeed).nextBytes(bytes);
        return bytes;
    }

    /** Records "event key" for each callback. */
    private final class Recorder implements IDLCallback {
        @Override
        public void onStart(String aKey, long aTotal, Long aCurrent, String aPath, String aName) {
            mEvents.add("start " + aKey);
        }

        @Override
        public void onSuccess(String aKey, long aTotal, long aCurrent, String aPath, String aName,
                long aSpeed) {
            mEvents.add("success " + aKey);
        }

        @Override
        public void onFail(String aKey, long aCurrent, String aPath, String aName, String aError) {
            // The error is kept before the event is added, so a test that saw the fail event
            // always finds its error.
            mErrors.add(aError);
            mEvents.add("fail " + aKey);
        }

        @Override
        public void onCancel(String aKey, long aTotal, long aCurrent, String aPath, String aName) {
            mEvents.add("cancel " + aKey);
        }

        @Override
        public void onPause(String aKey, long aCurrent, long aTotal, String aPath, String aName,
                String aError) {
            mEvents.add("pause " + aKey);
        }

        @Override
        public void onReceive(String aKey, long aTotal, long aCurrent, long aSpeed) {
            mEvents.add("receive " + aKey);
        }

        @Override
        public void onRefresh(List<BdDLinfo> aInfos) {
            // Keeps only the keys, in list order.
            List<String> keys = new ArrayList<String>();
            for (BdDLinfo info : aInfos) {
                keys.add(info.mKey);
            }
            mRefreshes.add(keys);
        }
    }

    /**
     * The test's own server. Any path serves DATA, answering
     * "Range: bytes=N-" with 206 unless mIgnoreRange. While mHalfway is set, a reply from byte 0
     * stops after half the bytes until mRelease. Logs "path range status" per request.
     */
    static final class HoldServer {
        final HttpServer mServer;
        final List<String> mRequests = new CopyOnWriteArrayList<String>();
        /**
         * One count-down releases every held reply at once, and the latch stays open afterwards,
         * so later replies from 0 are not held.
         */
        final CountDownLatch mRelease = new CountDownLatch(1);
        /**
         * Both flags are volatile because handler threads read them while the test thread changes
         * them.
         */
        volatile boolean mHalfway = true;
        volatile boolean mIgnoreRange;

        HoldServer() throws IOException {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets held replies block without stopping other requests.
            mServer.setExecutor(Executors.newCachedThreadPool());
            mServer.createContext("/", this::handle);
            mServer.start();
        }

        String url(String aPath) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + aPath;
        }

        private void handle(HttpExchange aExchange) throws IOException {
            try {
                String path = aExchange.getRequestURI().getPath();
                String range = aExchange.getRequestHeaders().getFirst("Range");
                // A Range header counts only while mIgnoreRange is off; otherwise the whole file
                // is sent with 200.
                boolean partial = range != null && !mIgnoreRange;
                // Reads N from bytes=N- by skipping the six characters of bytes= and dropping the
                // trailing dash; bytes=50000- gives 50000.
                int from = partial ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
                int status = partial ? 206 : 200;
                // The range is logged as null when the header is absent, as in "/a.bin null 200".
                mRequests.add(path + " " + range + " " + status);
                if (partial) {
                    aExchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
                }
                // The length is what remains from from onward; for example 100000 - 50000 = 50000.
                aExchange.sendResponseHeaders(status, DATA.length - from);
                OutputStream out = aExchange.getResponseBody();
                // Only a reply from 0 holds, at 50000 and only while mHalfway is set; a resumed
                // reply has held equal to from and sends everything at once.
                int held = from == 0 && mHalfway ? DATA.length / 2 : from;
                out.write(DATA, from, held - from);
                // Flushes so the client receives the first half before the wait.
                out.flush();
                if (held > from) {
                    // Waits up to 20 s for mRelease; on time-out the rest is sent anyway.
                    mRelease.await(20, TimeUnit.SECONDS);
                }
                out.write(DATA, held, DATA.length - held);
            } catch (InterruptedException e) {
                // Restores the interrupt flag when the pool is shut down during the wait.
                Thread.currentThread().interrupt();
            } finally {
                // Always closes the exchange, which ends the response even when the write or the
                // wait failed.
                aExchange.close();
            }
        }
    }
}
