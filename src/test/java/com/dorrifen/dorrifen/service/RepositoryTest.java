/*
 * Robolectric tests that drive Repository, got from BackendServiceProvider, against a local
 * HttpServer that serves files from a temporary directory, and read its results as EventBus
 * events. setUp points the "backend.url" preference at app/ and "cdn.url" at Data/ on that server.
 * onEvent records every event in order; await polls that list until enough of a type arrive, and
 * assertDownloaded checks a file's bytes and that its last progress came before its completion.
 * Failure cases use a closed port, a missing file and a response cut short.
 */
package com.dorrifen.dorrifen.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrifen.dorrifen.event.FileDownloadCompletionEvent;
import com.dorrifen.dorrifen.event.PackageDownloadProgress;
import com.dorrifen.dorrifen.util.FileSystemUtil;
import com.dorrifen.dorrifen.volley.CatalogResponse;
import com.dorrifen.dorrifen.volley.GeneratorMetaDataResponse;
import com.pixplicity.easyprefs.library.Prefs;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BackendServer;

/** Repository's downloads against the stand-in server on 127.0.0.1, with files made here. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    /**
     * Copy-on-write because download threads add events while the test thread iterates over the
     * list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private File root;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        root = Files.createTempDirectory("backend").toFile();
        server = BackendServer.start(root, 0);
        // Each test asks BackendServiceProvider for its Repository after this; the failure tests
        // overwrite cdn.url before asking for theirs.
        Prefs.putString("backend.url", BackendServer.baseUrl(server) + "app/");
        Prefs.putString("cdn.url", BackendServer.baseUrl(server) + "Data/");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        BackendServer.stop(server);
    }

    /**
     * With an Object parameter this handler receives every posted event type, Volley responses and
     * download events alike, in delivery order.
     */
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void refreshCatalogPostsTheCatalog() throws Exception {
        put("app/GENCATALOG.CSV", "RAIN;Rain\nSURF;Surf\n".getBytes());
        BackendServiceProvider.provideBackendService().refreshCatalog(true);
        // CatalogResponse posts itself from onResponse, so the event carries both the body and the
        // flag passed to refreshCatalog(true).
        CatalogResponse catalog = await(CatalogResponse.class, 1).get(0);
        assertEquals("RAIN;Rain\nSURF;Surf\n", catalog.getResponse());
        assertTrue(catalog.isFromIntent());
    }

    @Test
    public void refreshMetaDataPostsTheDatTextAndVersions() throws Exception {
        put("app/RAIN.DAT", "title=Rain\n".getBytes());
        // Of the numbers, the response reports 3 as the meta-data version and 7 as the remote
        // package version; the last one, 2, is not checked here.
        BackendServiceProvider.provideBackendService().refreshMetaData("RAIN", "Data", 3, 7, 2);
        GeneratorMetaDataResponse meta = await(GeneratorMetaDataResponse.class, 1).get(0);
        assertEquals("title=Rain\n", meta.getResponse());
        assertEquals("RAIN", meta.getGeneratorCode());
        assertEquals(3, meta.getMetaDataVersion());
        assertEquals(7, meta.getRemotePackageVersion());
    }

    @Test
    public void downloadsWriteTheFilesWithProgressThenCompletion() throws Exception {
        byte[] background = put("Data/RAIN/iphone-background@2x.jpg", bytes(1));
        byte[] thumb = put("Data/RAIN/iphone-thumb.jpg", bytes(2));
        byte[] bigThumb = put("Data/RAIN/iphone-bigthumb@2x.jpg", bytes(3));
        byte[] bin = put("Data/RAIN/RAIN.bin", bytes(4));
        Repository repository = BackendServiceProvider.provideBackendService();
        // All four downloads start before any wait, so they may finish in any order;
        // assertDownloaded matches events by kind, not by position.
        repository.downloadBackground("RAIN", true);
        repository.downloadThumb("RAIN", false);
        repository.downloadBigThumb("RAIN", true);
        repository.downloadBin("RAIN");

        assertEquals(4, await(FileDownloadCompletionEvent.class, 4).size());
        assertDownloaded(DownloadKind.Background, "background.jpg", background);
        assertDownloaded(DownloadKind.Thumb, "thumb.jpg", thumb);
        assertDownloaded(DownloadKind.BigThumb, "bigthumb.jpg", bigThumb);
        assertDownloaded(DownloadKind.Package, "RAIN.bin", bin);
    }

    @Test
    public void downloadWithoutServerCompletesUnsuccessfully() throws Exception {
        // Binding port 0 and closing the socket at once leaves a free loopback port with nothing
        // listening, so the download's connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Prefs.putString("cdn.url", "http://127.0.0.1:" + closedPort + "/Data/");
        // The failure still ends in a completion event carrying the code and success false.
        BackendServiceProvider.provideBackendService().downloadBin("RAIN");
        FileDownloadCompletionEvent done = await(FileDownloadCompletionEvent.class, 1).get(0);
        assertEquals("RAIN", done.getCode());
        assertFalse(done.isSuccess());
    }

    @Test
    public void errorStatusOrBrokenTransferCompletesUnsuccessfully() throws Exception {
        BackendServiceProvider.provideBackendService().downloadThumb("RAIN", false); // 404
        assertFalse(await(FileDownloadCompletionEvent.class, 1).get(0).isSuccess());
        // A failed download leaves no thumb.jpg behind, not even a partial one.
        assertFalse(FileSystemUtil.getLocalPath("RAIN", "thumb.jpg").exists());

        // This socket stays open for the whole block, so the download connects and the test
        // answers it by hand.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Prefs.putString("cdn.url", "http://127.0.0.1:" + socket.getLocalPort() + "/Data/");
            BackendServiceProvider.provideBackendService().downloadBin("RAIN");
            try (Socket client = socket.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                while (!request.readLine().isEmpty()) {
                    // the request's headers
                }
                // The connection drops before the announced length has arrived.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npart".getBytes());
            }
            // Index 1, because the 404's completion from the first half is still in the list; two
            // completions are awaited in all.
            assertFalse(await(FileDownloadCompletionEvent.class, 2).get(1).isSuccess());
        }
    }

    /**
     * One pass over the event list notes, for the given kind, the index of the last progress event
     * and of the completion, checking the completion's file name and success on the way.
     */
    private void assertDownloaded(DownloadKind kind, String name, byte[] expected) throws IOException {
        assertArrayEquals(expected, Files.readAllBytes(FileSystemUtil.getLocalPath("RAIN", name).toPath()));
        int lastProgress = -1, completion = -1;
        for (int i = 0; i < events.size(); i++) {
            Object event = events.get(i);
            if (event instanceof PackageDownloadProgress && ((PackageDownloadProgress) event).getKind() == kind) {
                lastProgress = i;
            } else if (event instanceof FileDownloadCompletionEvent && ((FileDownloadCompletionEvent) event).getKind() == kind) {
                completion = i;
                assertEquals(name, ((FileDownloadCompletionEvent) event).getFile());
                assertTrue(((FileDownloadCompletionEvent) event).isSuccess());
            }
        }
        // Both indexes start at -1, so a kind with no progress, no completion, or progress only
        // after completion fails here.
        assertTrue(kind + " progress, then completion", lastProgress >= 0 && lastProgress < completion);
    }

    /** Volley delivers on the main looper, OkHttp on its own threads: idle the one, wait for both. */
    private <T> List<T> await(Class<T> type, int count) throws InterruptedException {
        List<T> found = new ArrayList<>();
        // At most 1000 rounds of 10 ms, about ten seconds, before the count is asserted.
        for (int i = 0; i < 1000 && found.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // found is rebuilt each round from the whole list, so it holds every matching event so
            // far, not only new ones.
            found.clear();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
        }
        // An exact count, so extra matching events, such as a second completion, fail as well as
        // missing ones.
        assertEquals(count, found.size());
        return found;
    }

    private byte[] put(String path, byte[] content) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return content;
    }

    private static byte[] bytes(int seed) {
        // Length 20000 plus the seed makes the four files differ in size as well as content, and
        // the fixed seed gives the same bytes on every run.
        byte[] content = new byte[20000 + seed];
        new Random(seed).nextBytes(content);
        return content;
    }
}
