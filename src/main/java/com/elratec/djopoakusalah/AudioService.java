package com.elratec.djopoakusalah;

/*
 Keeps the playlist that the playlist manager hands over as the one for playback. Nothing here
 plays.
 */
public final class AudioService {

    /**
     * volatile so a playlist set on one thread is seen on others. Whichever handler runs last
     * decides which playlist is kept.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
