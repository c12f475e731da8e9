package com.elratec.djopoakusalah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 Records a download made for a cache file other than the current one (action SET_DOWNLOADED): KEY
 becomes cached at PATH with status DOWNLOADED in the cache AUDIO_CACHE_FILENAME, which is then
 written to its file. Reports SAVED or ERROR as a local broadcast carrying the start intent's
 extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
    }

    /**
     * Takes the cache registered under the name, else the one in its file, else a new one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !"com.elratec.djopoakusalah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.AUDIO_CACHE_FILENAME");
        String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap audioCache = AudioCacheService.getCache(audioCacheFilename);
            // A map read here is not registered, so it lasts only for this intent.
            if (audioCache == null) {
                audioCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    // A missing or "notfound_" file starts an empty map. A corrupt file throws
                    // IOException and ends in ERROR without being overwritten.
                    audioCache.readFile(this, audioCacheFilename);
                } catch (FileNotFoundException e) {
                }
            }
            // Each setter takes the lock on its own. For a registered map, setStatus also notifies
            // its status listener.
            audioCache.setCached(item, true);
            audioCache.setPath(item, intent.getStringExtra("com.elratec.djopoakusalah.extra.PATH"));
            audioCache.setStatus(item, CacheItem.CacheStatus.DOWNLOADED);
            // Writing clears the file's "notfound_" mark, so a later AudioCacheLoader finds this
            // file.
            audioCache.writeFile(this, audioCacheFilename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.elratec.djopoakusalah.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every start extra, including KEY, PATH and AUDIO_CACHE_FILENAME, so receivers can
        // tell which item the broadcast is about.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
