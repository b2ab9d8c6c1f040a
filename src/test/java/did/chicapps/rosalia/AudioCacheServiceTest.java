/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a fixed
 * 100000-byte body, checking downloads, errors, cancellation, deletion, eviction, and saving and
 * loading of the cache list. setUp starts the server and the service and takes the broadcast list
 * that count and Start.last read. Every test then sends commands through Start.start or calls the
 * service directly, and checks the broadcasts, item statuses and files. The slow path holds its
 * response half sent on two latches, so one test can stop the downloader mid-transfer; tearDown
 * opens the latch before stopping the server.
 */
package did.chicapps.rosalia;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the Application, the shadows and the loopers these tests drive.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The expected audio body. It is static but refilled in every setUp from seed 1, so each test
     * gets the same 100000 bytes and a downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handshake with the slow.mp3 handler: it counts down slowStarted once the first 1000 bytes
     * are flushed, then blocks until slowRelease opens or 10 seconds pass.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(AUDIO);
        // Port 0 lets the system pick a free loopback port, and base is then built from the port
        // actually bound, so no fixed port is needed.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only one.mp3, two.mp3, slow.mp3 and page.html are served, and any other path gets
            // 404. page.html sends the same bytes labelled text/html, which the error test expects
            // the service to reject.
            if (path.matches("/(one|two|slow)\\.mp3|/page\\.html")) {
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                // The header promises all 100000 bytes, while the body goes out in two writes:
                // 1000 bytes flushed first, then the remaining 99000.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    // For slow.mp3 the second write waits here, leaving the client with 1000 of
                    // 100000 bytes until the test releases it or 10 seconds pass.
                    if (path.startsWith("/slow")) {
                        slowStarted.countDown();
                        slowRelease.await(10, TimeUnit.SECONDS);
                    }
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch (Exception e) {
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // The exchange is closed on every path, whether served or not.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // Resets Start, takes the list broadcasts are read from, and starts the service with
        // ACTION_START_SERVICE, so every test begins with the service running.
        Start.reset();
        broadcasts = Start.record();
        Start.start(command(AudioCacheService.ACTION_START_SERVICE));
    }

    @After
    public void tearDown() {
        // The latch is opened first, so a slow.mp3 handler still waiting is freed before the
        // server stops with no delay.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Builds an explicit intent for AudioCacheService from key, value pairs. For example,
     * command(a, "k", "v") puts one string extra, and an odd count throws on extras[i + 1].
     */
    private Intent command(String action, String... extras) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * A download command carries the source URI in EXTRA_FROM_URI.
     */
    private Intent download(String uri) {
        return command(AudioCacheService.ACTION_DOWNLOAD_URI, AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /**
     * Takes the running AudioCacheService through Start, so checks see the instance the commands
     * reached.
     */
    private AudioCacheService service() {
        return Start.service(AudioCacheService.class);
    }

    /**
     * Counts recorded broadcasts whose action matches, so a test can tell whether an event was
     * sent zero, one or two times.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadFetchesTheFileMarksItDownloadedAndAutoplays() throws Exception {
        String uri = base + "one.mp3";
        // FLAG_IMMUTABLE gives a broadcast PendingIntent that the service can fire when the
        // download finishes with autoplay asked for.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        Start.start(download(uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));

        // The DOWNLOADING broadcast names the source URI, and the DOWNLOADED one carries the same
        // path the service reports for that URI.
        assertEquals(uri, Start.last(broadcasts, AudioCacheService.BROADCAST_FILE_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        String path = Start.last(broadcasts, AudioCacheService.BROADCAST_FILE_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(service().getItemPath(uri), path);
        // The file must hold all 100000 bytes, which shows both writes of the handler arrived.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service().getItem(uri).status);
        assertTrue(service().isCached(uri));
        // The autoplay PendingIntent shows up as the first broadcast the application shadow
        // records.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once the download is done.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileSaysSoUnlessOverwrite() throws Exception {
        String uri = base + "one.mp3";
        // The first command downloads. The second finds the file and sends ALREADY_IN_CACHE
        // instead, leaving the DOWNLOADED count at one.
        Start.start(download(uri));
        Start.start(download(uri));
        assertEquals(service().getItemPath(uri),
                Start.last(broadcasts, AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, count(AudioCacheService.BROADCAST_FILE_DOWNLOADED));
        assertTrue(shadowOf(service()).isForegroundStopped());

        // EXTRA_OVERWRITE forces a second fetch of the cached URI, raising the DOWNLOADED count to
        // two.
        Start.start(download(uri).putExtra(AudioCacheService.EXTRA_OVERWRITE, true));
        assertEquals(2, count(AudioCacheService.BROADCAST_FILE_DOWNLOADED));
    }

    @Test
    public void missingFileAndHtmlBodyGiveAnErrorNamingTheUri() throws Exception {
        // A 404 and a text/html body end the same way: an error naming the URI, status ERROR, and
        // no file at the item path.
        for (String uri : new String[] {base + "missing.mp3", base + "page.html"}) {
            Start.start(download(uri));
            Intent error = Start.last(broadcasts, AudioCacheService.BROADCAST_CONNECTION_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(uri));
            assertEquals(CacheItem.CacheStatus.ERROR, service().getItem(uri).status);
            assertFalse(service().isCached(uri));
            assertFalse(new File(service().getItemPath(uri)).exists());
        }
        assertEquals(0, count(AudioCacheService.BROADCAST_FILE_DOWNLOADED));
    }

    @Test
    public void downloaderStoppedMidDownloadCancels() throws Exception {
        String uri = base + "slow.mp3";
        // Calling download directly only queues a FileDownloader start. The test builds that
        // service itself from the next started intent, so it controls when the downloader is
        // destroyed.
        service().download(uri);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The downloader's worker looper, read from its private mServiceLooper field; its thread
        // runs the transfer.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        // Waits until the server has sent the first 1000 bytes, so the downloader is mid-transfer.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // Destroy comes before the release, so the stop lands while the rest of the body is still
        // held back. The join then waits up to 10 seconds for the worker, and the main looper is
        // idled before the status check.
        downloader.destroy();
        slowRelease.countDown();
        worker.getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled download leaves status CANCELLED and neither the target file nor its .part
        // file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, service().getItem(uri).status);
        assertFalse(new File(service().getItemPath(uri)).exists());
        assertFalse(new File(service().getItemPath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "one.mp3";
        Start.start(download(uri));
        String path = service().getItemPath(uri);

        // Delete broadcasts the removed path and keeps the item with status READY rather than
        // dropping it.
        Start.start(command(AudioCacheService.ACTION_DELETE_ITEM, AudioCacheService.EXTRA_FROM_URI, uri));

        assertEquals(path, Start.last(broadcasts, AudioCacheService.BROADCAST_FILE_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, service().getItem(uri).status);
    }

    @Test
    public void setItemStateSetsTheNamedStatus() throws Exception {
        // The status arrives as the name QUEUED. The service sets the matching CacheStatus and
        // echoes the name in CACHE_UPDATED.
        Start.start(command(AudioCacheService.ACTION_SET_ITEM_STATE, AudioCacheService.EXTRA_FROM_URI, "song",
                AudioCacheService.EXTRA_STATUS, "QUEUED"));

        assertEquals(CacheItem.CacheStatus.QUEUED, service().getItem("song").status);
        Intent change = Start.last(broadcasts, AudioCacheService.BROADCAST_CACHE_UPDATED);
        assertEquals("song", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientWorksTheItems() throws Exception {
        // onBind hands back a ServiceBinder, whose getService gives the same instance the commands
        // reach.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) service().onBind(new Intent(app, AudioCacheService.class))).getService();
        final List<String> told = new ArrayList<>();
        service.setClientListener((from, status) -> told.add(from + " " + status));

        // Three changes are made: a state with progress 40, a progress of 50, then a status. The
        // listener and CACHE_UPDATED fire only for the two status changes, so the progress update
        // alone notifies no one.
        service.setItemState("song", 40, CacheItem.CacheStatus.DOWNLOADING);
        service.setItemProgress("song", 50);
        service.setItemStatus("song", CacheItem.CacheStatus.ERROR);
        // The checks below run only after pending main-looper tasks have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, service.getItem("song").progress);
        assertEquals("[song DOWNLOADING, song ERROR]", told.toString());
        assertEquals(2, count(AudioCacheService.BROADCAST_CACHE_UPDATED));
        // An item can exist without being cached. Pinning makes isCached true even though nothing
        // was downloaded.
        assertTrue(service.hasItem("song"));
        assertFalse(service.isCached("song"));
        service.setItemPinned("song", true);
        assertTrue(service.isCached("song"));

        String uri = base + "two.mp3";
        // download returns true and only queues the FileDownloader; running the next started
        // intent performs the fetch. The item path is the cache directory plus the item's file
        // name.
        assertTrue(service.download(uri));
        assertEquals(new File(service.getCachePath(), service.getItemFileName(uri)).getPath(), service.getItemPath(uri));
        Start.start(shadowOf(app).getNextStartedService());
        assertTrue(new File(service.getItemPath(uri)).exists());
        // deleteItem gives true while there is a file to delete and false once it is gone.
        assertTrue(service.deleteItem(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.deleteItem(uri));
    }

    @Test
    public void pastTheSizeLimitTheEldestItemIsDroppedWithItsFile() throws Exception {
        String one = base + "one.mp3", two = base + "two.mp3";
        Start.start(download(one));
        Start.start(download(two));
        String onePath = service().getItemPath(one), twoPath = service().getItemPath(two);
        // Two's file is removed by hand, so evicting two later finds nothing to delete.
        assertTrue(new File(twoPath).delete());

        // Pins item2 up to item(defaultCacheSize()-1), so together with one and two the cache
        // holds exactly the limit. With a limit of 10, that is one, two and item2 to item9.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            service().setItemPinned("item" + i, true);
        }
        assertTrue(service().hasItem(one));
        // One item past the limit evicts the eldest, one, deleting its file and broadcasting
        // FILE_DELETED with its path.
        service().setItemPinned("one more", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service().hasItem(one));
        assertFalse(new File(onePath).exists());
        assertEquals(onePath, Start.last(broadcasts, AudioCacheService.BROADCAST_FILE_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // The next item evicts two. Its file is already gone, so the failed deletion is reported
        // as CONNECTION_ERROR naming both the URI and the path.
        service().setItemPinned("and another", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service().hasItem(two));
        Intent error = Start.last(broadcasts, AudioCacheService.BROADCAST_CONNECTION_ERROR);
        assertEquals(two, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(twoPath));
    }

    @Test
    public void saveThenLoadInAFreshServiceBringsTheItemsBack() throws Exception {
        String uri = base + "one.mp3";
        Start.start(download(uri));
        String path = service().getItemPath(uri);
        // Saving writes the item list under the given filename and echoes that name in
        // CACHE_SAVED.
        Start.start(command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        assertEquals("saved.dat", Start.last(broadcasts, AudioCacheService.BROADCAST_CACHE_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Stopping the service makes the load below run in a fresh instance.
        Start.stop(AudioCacheService.class);
        Start.start(command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat"));

        assertEquals("saved.dat", Start.last(broadcasts, AudioCacheService.BROADCAST_CACHE_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The loaded item keeps its path, and the service's cacheMap equals the map getCacheMap
        // returns for saved.dat. A later download passes saved.dat to the downloader in the
        // AUDIO_CACHE_FILENAME extra.
        assertTrue(service().isCached(uri));
        assertEquals(path, service().getItemPath(uri));
        assertEquals(service().cacheMap, AudioCacheService.getCacheMap("saved.dat"));
        service().download(base + "two.mp3");
        assertEquals("saved.dat", shadowOf(app).getNextStartedService().getStringExtra("did.chicapps.rosalia.extra.AUDIO_CACHE_FILENAME"));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        // The first save broadcasts CACHE_SAVED. The second, with EXTRA_ONLY_IF_CHANGED and
        // nothing changed in between, sends none.
        Start.start(command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "same.dat"));
        assertEquals(1, count(AudioCacheService.BROADCAST_CACHE_SAVED));

        Start.start(command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "same.dat")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        assertEquals(1, count(AudioCacheService.BROADCAST_CACHE_SAVED));
    }

    @Test
    public void loadOfAMissingOrUnreadableFileGivesAnErrorAndALaterLoadStillRuns() throws Exception {
        // broken.dat holds a line that is not tab separated, and nothing.dat does not exist. Each
        // load sends one CONNECTION_ERROR and no CACHE_LOADED.
        try (OutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache line\n".getBytes());
        }
        Start.start(command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "nothing.dat"));
        assertEquals(1, count(AudioCacheService.BROADCAST_CONNECTION_ERROR));
        Start.start(command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "broken.dat"));
        assertEquals(2, count(AudioCacheService.BROADCAST_CONNECTION_ERROR));
        assertNull(Start.last(broadcasts, AudioCacheService.BROADCAST_CACHE_LOADED));
        // A failed load leaves no map registered under that filename.
        assertNull(AudioCacheService.getCacheMap("broken.dat"));

        // A line of three tab-separated fields loads afterwards, so the earlier failures do not
        // block the next load, and the item counts as cached.
        try (OutputStream out = app.openFileOutput("other.dat", Context.MODE_PRIVATE)) {
            out.write("song\tsong.mp3\ttrue\n".getBytes());
        }
        Start.start(command(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "other.dat"));
        assertNotNull(Start.last(broadcasts, AudioCacheService.BROADCAST_CACHE_LOADED));
        assertTrue(service().isCached("song"));
    }

    @Test
    public void mergeAdoptsTheOldFileAndDeletesIt() throws Exception {
        try (OutputStream out = app.openFileOutput("old.dat", Context.MODE_PRIVATE)) {
            out.write("old song\told.mp3\ttrue\n".getBytes());
        }
        // AudioCacheLoader is started directly with MERGE_AND_DELETE. Its items join the running
        // service's cache, old.dat is deleted, and notfound_old.dat is set in the
        // AudioCacheService preferences.
        Start.start(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "old.dat")
                .putExtra("did.chicapps.rosalia.extra.MERGE_AND_DELETE", true));

        assertNotNull(Start.last(broadcasts, AudioCacheService.BROADCAST_CACHE_LOADED));
        assertTrue(service().isCached("old song"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.dat", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // An empty elsewhere.dat is created and the cache directory is made, so the downloader has
        // a list file to add to and a folder to write into.
        app.openFileOutput("elsewhere.dat", Context.MODE_PRIVATE).close();
        String uri = base + "one.mp3";
        String path = new File(service().getCachePath(), "elsewhere.mp3").getPath();
        new File(path).getParentFile().mkdirs();
        // A FileDownloader started with its own target path and AUDIO_CACHE_FILENAME records the
        // download in that file, not in the service's map.
        Start.start(new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, path)
                .putExtra("did.chicapps.rosalia.extra.AUDIO_CACHE_FILENAME", "elsewhere.dat"));

        assertEquals(path, Start.last(broadcasts, AudioCacheService.BROADCAST_FILE_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service().hasItem(uri));
        // Reading elsewhere.dat into a fresh AudioCacheMap shows the URI cached at the given path.
        AudioCacheMap recorded = new AudioCacheMap(10, null);
        recorded.read(app.openFileInput("elsewhere.dat"));
        assertTrue(recorded.isCached(uri));
        assertEquals(path, recorded.getPath(uri));
    }
}
