/*
 * Tests the AudioCacheService commands that need no network: loading on START, deleting, changes
 * made by a bound client, dropping the eldest item when the cache is full, merging maps and
 * file-name parsing. Cache files are written ahead of time with AudioCacheMap, and the service is
 * then started on them through a ServiceHost. PREFIX, cacheIntent and find are package-visible and
 * static so that AudioCacheHelpersTest can build the same intents and look up broadcasts the same
 * way.
 */
package com.elratec.djopoakusalah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name; for example cacheIntent("DELETE", "FROM_URI", u)
     * gives action "com.elratec.djopoakusalah.AudioCache.action.DELETE" with extra
     * "com.elratec.djopoakusalah.extra.FROM_URI".
     */
    static final String PREFIX = "com.elratec.djopoakusalah.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost();

    /**
     * Builds an explicit intent aimed at AudioCacheService; a null extra name adds no extra, and
     * only string values can be set this way.
     */
    static Intent cacheIntent(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        if (extra != null) intent.putExtra(PREFIX + "extra." + extra, value);
        return intent;
    }

    /**
     * Returns the first broadcast whose action is PREFIX plus the given suffix, or null when none
     * matches; some tests assert on that null.
     */
    static Intent find(List<Intent> broadcasts, String action) {
        for (Intent broadcast : broadcasts) {
            if ((PREFIX + action).equals(broadcast.getAction())) return broadcast;
        }
        return null;
    }

    /**
     * Writes a cache file of the given items, the first one cached at the given path.
     */
    void writeCacheFile(String fileName, String eldestPath, String... items) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Only items[0] is marked cached and given a path, so it is the one item with a file;
        // every item, items[0] included, is marked DOWNLOADED.
        map.setCached(items[0], true);
        map.setPath(items[0], eldestPath);
        for (String item : items) map.setStatus(item, CacheItem.CacheStatus.DOWNLOADED);
        map.writeFile(app, fileName);
    }

    /**
     * Makes an empty file in the external files directory; the assert fails if a file of that name
     * already exists, since createNewFile then returns false.
     */
    File audioFile(String name) throws IOException {
        File file = new File(app.getExternalFilesDir(null), name);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startOnCacheFileLoadsItsItems() throws IOException {
        writeCacheFile("start.cache", "/music/a.mp3", "http://host/a.mp3");

        host.start(cacheIntent("START", "FILENAME", "start.cache"));

        Intent loaded = find(host.newBroadcasts(), "AudioCache.broadcast.LOADED");
        assertEquals("start.cache", loaded.getStringExtra(PREFIX + "extra.FILENAME"));
        AudioCacheService service = host.service(AudioCacheService.class);
        assertTrue(service.isItemCached("http://host/a.mp3"));
        // The file name is the part after the last separator of the stored path, so "/music/a.mp3"
        // gives "a.mp3".
        assertEquals("a.mp3", service.getItemFileName("http://host/a.mp3"));
    }

    @Test
    public void deleteRemovesFileAndMarksItemReady() throws IOException {
        File file = audioFile("b.mp3");
        writeCacheFile("delete.cache", file.getPath(), "http://host/b.mp3");
        host.start(cacheIntent("START", "FILENAME", "delete.cache"));

        host.start(cacheIntent("DELETE", "FROM_URI", "http://host/b.mp3"));

        Intent deleted = find(host.newBroadcasts(), "AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        AudioCacheService service = host.service(AudioCacheService.class);
        assertFalse(service.isItemCached("http://host/b.mp3"));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem("http://host/b.mp3").getStatus());
    }

    /**
     * The stored path points into the external files directory, but no file is ever created there.
     */
    @Test
    public void deleteOfItemWhoseFileIsGoneOnlyMarksIt() throws IOException {
        writeCacheFile("gone.cache", new File(app.getExternalFilesDir(null), "gone.mp3").getPath(), "http://host/gone.mp3");
        host.start(cacheIntent("START", "FILENAME", "gone.cache"));
        host.newBroadcasts();

        AudioCacheService service = host.service(AudioCacheService.class);
        // Returns true because the item was marked cached, even though it has no file on disk; no
        // DELETED broadcast follows because nothing was removed.
        assertTrue(service.deleteCachedFile("http://host/gone.mp3"));
        host.settle();

        assertFalse(service.isItemCached("http://host/gone.mp3"));
        assertEquals(null, find(host.newBroadcasts(), "AudioCache.broadcast.DELETED"));
        // The first call cleared the cached flag, so a second call on the same item returns false.
        assertFalse(service.deleteCachedFile("http://host/gone.mp3"));
    }

    @Test
    public void boundClientStatusChangeIsBroadcast() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // onBind returns a LocalBinder, so the client gets the service's AudioCacheApi in-process,
        // with no IPC in between.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((LocalBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();

        api.setItemStatus("http://host/c.mp3", CacheItem.CacheStatus.QUEUED);
        host.settle();

        Intent change = find(host.newBroadcasts(), "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("http://host/c.mp3", change.getStringExtra(PREFIX + "extra.FILE"));
        // The status travels in the broadcast as the enum constant's name.
        assertEquals("QUEUED", change.getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(CacheItem.CacheStatus.QUEUED, api.getCacheItem("http://host/c.mp3").getStatus());
        assertTrue(api.hasItem("http://host/c.mp3"));
    }

    /**
     * Writes exactly defaultCacheSize items, with item 0 first and the only one that has a file,
     * then queues one more item. The count is then one over the limit and the eldest has to go;
     * for example, with a size of N the items are 0 to N-1 and new.mp3 is item N+1.
     */
    private void fillCache(String fileName, String eldestPath) throws IOException {
        String[] items = new String[AudioCacheService.defaultCacheSize()];
        for (int i = 0; i < items.length; i++) items[i] = "http://host/" + i + ".mp3";
        writeCacheFile(fileName, eldestPath, items);
        host.start(cacheIntent("START", "FILENAME", fileName));
        host.newBroadcasts();
        host.service(AudioCacheService.class).setItemStatus("http://host/new.mp3", CacheItem.CacheStatus.QUEUED);
        host.settle();
    }

    @Test
    public void fullCacheDropsEldestAndDeletesItsFile() throws IOException {
        File eldest = audioFile("0.mp3");

        fillCache("full.cache", eldest.getPath());

        Intent deleted = find(host.newBroadcasts(), "AudioCache.broadcast.DELETED");
        assertEquals("http://host/0.mp3", deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(eldest.exists());
        AudioCacheService service = host.service(AudioCacheService.class);
        assertFalse(service.hasItem("http://host/0.mp3"));
        assertTrue(service.hasItem("http://host/1.mp3"));
    }

    @Test
    public void fullCacheReportsFileThatCannotBeDeleted() throws IOException {
        // The eldest path is made a directory that holds a child, so deleting it fails and the
        // service has to report that failure.
        File eldest = new File(app.getExternalFilesDir(null), "0.mp3");
        assertTrue(new File(eldest, "inside").mkdirs());

        fillCache("stuck.cache", eldest.getPath());

        Intent error = find(host.newBroadcasts(), "AudioCache.broadcast.ERROR");
        assertNotNull(error);
        // The message is the fixed text "Unable to delete " followed by the path, and the entry is
        // still on disk afterwards.
        assertEquals("Unable to delete " + eldest.getPath(), error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(eldest.exists());
    }

    @Test
    public void mergeKeepsOwnItemsAndTakesOthersForTheSameItem() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("shared", CacheItem.CacheStatus.READY);
        map.setStatus("own", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("shared", CacheItem.CacheStatus.ERROR);
        other.setPath("shared", "/x/shared.mp3");

        // Where both maps hold the same key, the other map's status and path win; keys only in
        // this map keep their values.
        map.mergeFrom(other);

        assertEquals(CacheItem.CacheStatus.ERROR, map.getItem("shared").getStatus());
        assertEquals("shared.mp3", map.getFileName("shared"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getItem("own").getStatus());
    }

    @Test
    public void fileNameIsTextAfterLastSeparator() {
        // Both '/' and '\\' count as separators; null gives the empty string, and a name with no
        // separator comes back whole.
        assertEquals("c.mp3", AudioCacheService.getFileName("a/b/c.mp3"));
        assertEquals("y.mp3", AudioCacheService.getFileName("C:\\x\\y.mp3"));
        assertEquals("", AudioCacheService.getFileName(null));
        assertEquals("plain.mp3", AudioCacheService.getFileName("plain.mp3"));
    }
}
