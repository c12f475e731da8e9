/*
 * Runs the download, save, load and merge paths of AudioCacheService end to end, with a new
 * loopback HTTP server started before each test and stopped after it. Each test sends intents
 * through a ServiceHost and picks the resulting local broadcasts out by action, using the PREFIX,
 * cacheIntent and find helpers of AudioCacheServiceTest. Most tests then read the cache file back
 * into a fresh AudioCacheMap to check what was written to disk. Several tests call newBroadcasts
 * before the step under test so that find only sees the broadcasts of that step.
 */
package com.elratec.djopoakusalah;

import static com.elratec.djopoakusalah.AudioCacheServiceTest.PREFIX;
import static com.elratec.djopoakusalah.AudioCacheServiceTest.cacheIntent;
import static com.elratec.djopoakusalah.AudioCacheServiceTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * The helper services, run through AudioCacheService against an HTTP server on loopback that
 * serves audio, an HTML page under /page and 404 under /missing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHelpersTest {

    /**
     * Body served for every path not under /page, including /missing, so a downloaded file can be
     * compared byte for byte against it.
     */
    static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost();
    HttpServer server;
    String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so base has to be built from the bound address
        // once the server is running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The /page prefix serves HTML under a text/html content type, which the
            // refused-download test expects to see named in the error message.
            boolean page = path.startsWith("/page");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body length fixes the Content-Length header, and the progress
            // broadcast's TOTAL_BYTES is checked against it; /missing still sends audio bytes
            // under an audio type, so only the 404 status marks it as failed.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            // Closing the response body ends the exchange; without it the client would wait for
            // more bytes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // A delay of zero closes the server at once, so the next test can bind a new port without
        // waiting.
        server.stop(0);
    }

    AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    Intent download(String item) {
        return cacheIntent("DOWNLOAD", "FROM_URI", base + item);
    }

    /**
     * Reads the named file from the app's private storage into a new map of the default size; a
     * FileNotFoundException from readFile is passed on to the caller unchanged.
     */
    static AudioCacheMap readCacheFile(String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.readFile(RuntimeEnvironment.getApplication(), fileName);
        return map;
    }

    @Test
    public void downloadStoresServedBytesAndSendsAutoplayIntent() throws IOException {
        host.start(cacheIntent("START", "FILENAME", "c2.cache"));
        // FLAG_IMMUTABLE is given because newer platform versions reject a PendingIntent that
        // states no mutability.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = download("song.mp3")
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);

        host.start(intent);

        List<Intent> broadcasts = host.newBroadcasts();
        assertNotNull(find(broadcasts, "AudioCache.broadcast.DOWNLOADING"));
        Intent progress = find(broadcasts, "FileDownloader.broadcast.PROGRESS");
        // The server sends a fixed length, so the total reported by the downloader must equal
        // AUDIO.length.
        assertEquals(AUDIO.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        String path = find(broadcasts, "AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service().getCacheItem(base + "song.mp3").getStatus());
        assertTrue(service().isItemCached(base + "song.mp3"));
        // The autoplay PendingIntent fires as an app-wide broadcast, so it is looked up among the
        // application's broadcast intents and not among the local broadcasts.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once the single download has ended, the service must have left the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadIsErrorAndLeavesNoFile() {
        host.start(cacheIntent("START", "FILENAME", "errors.cache"));
        // page.mp3 is refused for its text/html type and missing.mp3 fails on its 404 status; both
        // must end in the same ERROR state.
        for (String item : new String[]{"page.mp3", "missing.mp3"}) {
            // Drops the broadcasts of the previous round so that find picks up this item's ERROR
            // and not the earlier one.
            host.newBroadcasts();

            host.start(download(item));

            Intent error = find(host.newBroadcasts(), "AudioCache.broadcast.ERROR");
            String message = error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(item.equals("page.mp3") ? "text/html" : "404"));
            assertEquals(base + item, error.getStringExtra(PREFIX + "extra.FILE"));
            assertEquals(CacheItem.CacheStatus.ERROR, service().getCacheItem(base + item).getStatus());
            // A failed download must not leave a partial file at the path the item would have had.
            assertFalse(new File(service().getItemPath(base + item)).exists());
        }
    }

    @Test
    public void saveWritesCacheFile() throws IOException {
        host.start(cacheIntent("START", "FILENAME", "c4.cache"));
        // This status change is what lets the ONLY_IF_CHANGED save below go ahead and write the
        // file.
        service().setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.DOWNLOADED);

        host.start(cacheIntent("SAVE_CACHE", "FILENAME", "c4.cache").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));

        Intent saved = find(host.newBroadcasts(), "AudioCache.broadcast.SAVED");
        assertEquals("c4.cache", saved.getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, readCacheFile("c4.cache").getItem("http://host/a.mp3").getStatus());
    }

    @Test
    public void changeAfterSaverWroteIsSavedNextTime() throws IOException {
        host.start(cacheIntent("START", "FILENAME", "busy.cache"));
        // Called directly so the save is only queued and not yet run; runStartedServices then runs
        // the saver before the late change is made.
        service().onStartCommand(cacheIntent("SAVE_CACHE", null, null), 0, 0);
        host.runStartedServices();
        SystemClock.sleep(1000);
        // Changed after the file was written, before the main thread has the saver's result.
        service().setItemStatus("http://host/late.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // Lets the main thread take in the saver's result; the late change must still count as
        // unsaved after this.
        host.settle();

        // ONLY_IF_CHANGED would skip this write if the late change had been marked as saved along
        // with the earlier save.
        host.start(cacheIntent("SAVE_CACHE", null, null).putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));

        assertTrue(readCacheFile("busy.cache").hasItem("http://host/late.mp3"));
    }

    @Test
    public void loadBringsSavedItemsIntoNewInstance() {
        host.start(cacheIntent("START", "FILENAME", "c5.cache"));
        host.newBroadcasts();
        host.start(cacheIntent("LOAD_CACHE", null, null));
        // c5.cache has not been written yet at this point, so LOAD_CACHE reports ERROR and not
        // LOADED.
        assertNotNull("a missing file is an error", find(host.newBroadcasts(), "AudioCache.broadcast.ERROR"));
        service().setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        host.start(cacheIntent("SAVE_CACHE", null, null));
        // A new process starts with no cache registered.
        AudioCacheService.registerCache("c5.cache", null);
        ServiceHost newHost = new ServiceHost();
        newHost.start(cacheIntent("START", "FILENAME", "c5.cache"));
        newHost.newBroadcasts();

        // The new host's service holds nothing in memory, so the item can only come from the file
        // written by the first host's SAVE_CACHE.
        newHost.start(cacheIntent("LOAD_CACHE", null, null));

        Intent loaded = find(newHost.newBroadcasts(), "AudioCache.broadcast.LOADED");
        assertEquals("c5.cache", loaded.getStringExtra(PREFIX + "extra.FILENAME"));
        AudioCacheService newService = newHost.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, newService.getCacheItem("http://host/a.mp3").getStatus());
    }

    @Test
    public void mergeAndDeleteTakesOtherFileIn() throws IOException {
        host.start(cacheIntent("START", "FILENAME", "c6.cache"));
        service().setItemStatus("http://host/mine.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // The other file is written straight through AudioCacheMap, outside the service, and holds
        // only other.mp3.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setStatus("http://host/other.mp3", CacheItem.CacheStatus.DOWNLOADED);
        other.writeFile(app, "other.cache");
        host.newBroadcasts();

        // AudioCacheLoader is started directly with MERGE_AND_DELETE, so other.cache is merged
        // into the running cache instead of replacing it.
        host.start(new Intent(app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "other.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));

        Intent loaded = find(host.newBroadcasts(), "AudioCache.broadcast.LOADED");
        assertEquals("other.cache", loaded.getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service().hasItem("http://host/mine.mp3"));
        assertTrue(service().hasItem("http://host/other.mp3"));
        assertFalse(app.getFileStreamPath("other.cache").exists());
        // After the merge, reading the file must fail with FileNotFoundException and no other
        // error.
        try {
            readCacheFile("other.cache");
            fail("a merged file is marked not found");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        host.start(cacheIntent("START", "FILENAME", "c7-first.cache"));
        // The download is queued while c7-first.cache is current, and the switch to
        // c7-second.cache below comes before settle lets the download run.
        service().enqueueDownload(base + "song.mp3");
        service().onStartCommand(cacheIntent("START", "FILENAME", "c7-second.cache"), 0, 0);
        host.newBroadcasts();

        // Running the queued work completes the download after the switch, so its result has to go
        // back to the cache it was queued for.
        host.settle();

        List<Intent> broadcasts = host.newBroadcasts();
        Intent downloaded = find(broadcasts, "AudioCache.broadcast.DOWNLOADED");
        assertNotNull(find(broadcasts, "AudioCacheUpdater.broadcast.SAVED"));
        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        AudioCacheMap first = readCacheFile("c7-first.cache");
        assertTrue(first.isCached(base + "song.mp3"));
        assertEquals(path, first.getPath(base + "song.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(base + "song.mp3").getStatus());
        // The result goes only into c7-first.cache, with the same path as the DOWNLOADED
        // broadcast; the current cache (c7-second) never gets the item.
        assertFalse(service().hasItem(base + "song.mp3"));
    }

    @Test
    public void alreadyCachedItemIsNotFetchedAndLaterDownloadsStillSave() {
        host.start(cacheIntent("START", "FILENAME", "c8.cache"));
        host.start(download("song.mp3"));
        host.newBroadcasts();

        // The second request for an item that is already cached must be answered from the cache,
        // with no DOWNLOADING broadcast from the downloader.
        host.start(download("song.mp3"));
        List<Intent> again = host.newBroadcasts();
        assertNotNull(find(again, "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(find(again, "FileDownloader.broadcast.DOWNLOADING"));

        // A fresh item after the cache hit must still download, and its end must still trigger a
        // SAVED broadcast.
        host.start(download("other.mp3"));
        List<Intent> next = host.newBroadcasts();
        assertNotNull(find(next, "AudioCache.broadcast.DOWNLOADED"));
        assertNotNull("the last download's end saves the cache", find(next, "AudioCache.broadcast.SAVED"));
    }
}
