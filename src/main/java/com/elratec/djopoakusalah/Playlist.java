package com.elratec.djopoakusalah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's private
 files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id;
    String name;
    String author;
    String artwork;
    String description;
    String category;
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        author = loaded.author;
        artwork = loaded.artwork;
        description = loaded.description;
        category = loaded.category;
        tracks.addAll(loaded.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a given name.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Set from other threads to CANCELLED while a load runs.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in wall-clock milliseconds.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read as a playlist. A load that finds itself cancelled stops early.
         */
        void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts returns without an exception and stays
            // CANCELLED, so callers check state.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked between reads of up to 8192 bytes.
                    for (int count = in.read(buffer); count >= 0 && !isCancelled(); count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load leaves the previous playlist and timestamp unchanged.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // id, name, tracks, each track's file and timestamp are required and throw when
                // missing. The other fields read as "" when missing.
                loaded.id = json.getString("id");
                loaded.name = json.getString("name");
                loaded.author = json.optString("author");
                loaded.artwork = json.optString("artwork");
                loaded.description = json.optString("description");
                loaded.category = json.optString("category");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only after the whole file has parsed.
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // The timestamp is taken even if the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // JSONObject drops keys whose value is null. A null author is saved without
                // "author" and loads back as "", while a null id makes the file unloadable.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("tracks", tracks).put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist with the given id and name, and the fields set on it, from string arrays.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Set from other threads through cancel while an expansion runs.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String author;
        String artwork;
        String description;
        String category;
        private final Playlist playlist = new Playlist();

        PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track for each file, from the same index of each array.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] trackTypes) {
            // Expanding a cancelled expander adds nothing.
            if (isCancelled()) return this;
            state = ExpandState.RUNNING;
            // Each array must be at least as long as files. With 3 files and 2 titles, two tracks
            // are added and then ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A second call appends to the tracks already added.
                playlist.tracks.add(new Track(files[i], titles[i], descs[i], trackTypes[i]));
            }
            // A cancel during the loop keeps the tracks added so far, and the state stays
            // CANCELLED.
            if (!isCancelled()) state = ExpandState.DONE;
            return this;
        }

        Playlist toPlaylist() {
            // Copies the fields as they are now. Every call returns the same Playlist, so a later
            // call changes playlists already handed out.
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            return playlist;
        }
    }
}
