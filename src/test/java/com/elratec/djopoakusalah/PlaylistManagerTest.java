/*
 * Drives PlaylistManager through a ServiceHost with LOAD, EXPAND, SAVE and CANCEL intents. Before
 * each test, the static loaded playlist is reset and a sample playlist resource is copied into the
 * private file "morning". Most steps go through run, which requires exactly one broadcast with the
 * expected action. Stored outcomes are checked through readStatus, the is-loading, is-saving and
 * is-expanding flags, and the playlist that PlaylistManager holds statically.
 */
package com.elratec.djopoakusalah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names and extra names use different prefixes: actions come from getActionPrefix and
     * extras from EXTRA_PREFIX.
     */
    static final String PREFIX = PlaylistManager.getActionPrefix();
    static final String EXTRA = PlaylistManager.EXTRA_PREFIX + "extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost();

    @Before
    public void pushSamplePlaylist() throws IOException {
        // The loaded playlist is static and outlives a single test, so without this reset one
        // test's playlist would be seen by the next.
        PlaylistManager.setLoadedPlaylist(null);
        try (InputStream in = getClass().getResourceAsStream("/morning.playlist")) {
            Files.copy(in, app.getFileStreamPath("morning").toPath());
        }
    }

    /**
     * A null file name leaves out the FILENAME extra, as the CANCEL and bare EXPAND intents need.
     */
    static Intent managerIntent(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
                PlaylistManager.class);
        return fileName == null ? intent : intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Drops earlier broadcasts and then fails unless the start produced exactly one broadcast,
     * with the given action.
     */
    Intent run(Intent intent, String broadcast) {
        host.newBroadcasts();
        host.start(intent);
        List<Intent> broadcasts = host.newBroadcasts();
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast." + broadcast, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    LoadStatus status() {
        return PlaylistManager.readStatus(app);
    }

    @Test
    public void loadGivesFreshPlaylist() {
        Intent loaded = run(PlaylistManager.createLoadIntent(app, "morning"), "PLAYLIST_LOADED");

        assertEquals("morning-mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        assertFalse(PlaylistManager.isLoading(app));
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        assertEquals("Coffee", playlist.tracks.get(1).title);
        // Loading also hands the very same Playlist instance to AudioService.playlist; it is the
        // same object, not a copy.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingBadAndBlankFiles() throws IOException {
        Files.write(app.getFileStreamPath("junk").toPath(), "not a playlist".getBytes());
        // Each case pairs a file name with the status it must produce: "morning" is older than the
        // 1000 ms limit, "absent" does not exist, and "junk" is written above with text that is
        // not a playlist.
        String[][] cases = {{"morning", "STALE"}, {"absent", "NOT_FOUND"}, {"junk", "ERROR_LOADING"}};
        for (String[] loadCase : cases) {
            Intent intent = managerIntent("LOAD", loadCase[0]).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L);

            Intent notLoaded = run(intent, "PLAYLIST_NOT_LOADED");

            assertEquals(loadCase[1], notLoaded.getStringExtra(EXTRA + "STATUS"));
            // valueOf only works because the broadcast's STATUS is the enum constant's name, so
            // the broadcast and readStatus must agree.
            assertEquals(LoadStatus.valueOf(loadCase[1]), status());
        }
        // A blank file name gives a plain ERROR broadcast rather than PLAYLIST_NOT_LOADED, and
        // none of the failures sets a loaded playlist.
        assertEquals("ERROR_LOADING", run(managerIntent("LOAD", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandBuildsTracksFromArraysAndSaves() {
        run(PlaylistManager.createLoadIntent(app, "morning"), "PLAYLIST_LOADED");
        // The arrays come from android.R, so the test needs no resources of its own; the files
        // array decides how many tracks the expanded playlist gets.
        Intent expand = managerIntent("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Expanding with save sends two broadcasts, which run would reject, so the broadcasts are
        // drained and read here directly.
        host.newBroadcasts();

        host.start(expand);

        List<Intent> broadcasts = host.newBroadcasts();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("morning-mix", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(LoadStatus.SAVED, status());
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.phoneTypes);
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // Fields not built from the arrays, such as the author, are carried over from the playlist
        // that was loaded before.
        assertEquals("Station crew", expanded.author);

        // Loading "expanded" again proves the save wrote the expanded track list, not the original
        // one.
        run(PlaylistManager.createLoadIntent(app, "expanded"), "PLAYLIST_LOADED");
        assertEquals(files.length, PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void saveWritesLoadedPlaylistAndRefusesBlankName() {
        run(PlaylistManager.createLoadIntent(app, "morning"), "PLAYLIST_LOADED");

        Intent saved = run(managerIntent("SAVE", "copy"), "PLAYLIST_SAVED");

        assertEquals("copy", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, status());
        assertFalse(PlaylistManager.isSaving(app));
        // A limit of 60 s treats the file just saved as fresh, so this load must succeed.
        Intent fresh = managerIntent("LOAD", "copy").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L);
        assertEquals("morning-mix", run(fresh, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));

        // A blank name is refused with ERROR, and the stored status becomes ERROR_SAVING.
        run(managerIntent("SAVE", ""), "ERROR");
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() {
        run(PlaylistManager.createLoadIntent(app, "morning"), "PLAYLIST_LOADED");
        host.start(managerIntent("CANCEL", null));

        // After CANCEL, even a load that succeeded before now ends in ERROR with
        // CANCELLED_LOADING.
        run(PlaylistManager.createLoadIntent(app, "morning"), "ERROR");
        assertEquals(LoadStatus.CANCELLED_LOADING, status());

        // The expand is refused too, but its ERROR still names the playlist that stayed loaded,
        // and the expanding flag is cleared.
        Intent error = run(managerIntent("EXPAND", null), "ERROR");
        assertEquals("morning-mix", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        assertFalse(PlaylistManager.isExpanding(app));
    }
}
