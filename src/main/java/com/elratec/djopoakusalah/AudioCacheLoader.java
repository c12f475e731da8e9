/*
 * Runs on the IntentService worker thread, one intent at a time. A fresh map, sized by the service
 * default, is filled from the file. It reaches registerCache only after the whole read succeeds,
 * so a missing or unreadable file leaves any registered cache untouched.
 */
package com.elratec.djopoakusalah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 Reads the app's private cache file FILENAME into a new AudioCacheMap, registers it under that name
 (AudioCacheService.registerCache) and reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast
 that echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
        String result;
        // If the file has more entries than this capacity, the eldest are evicted during the read,
        // and eviction deletes their audio files.
        AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            audioCache.readFile(this, audioCacheFilename);
            AudioCacheService.registerCache(audioCacheFilename, audioCache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.elratec.djopoakusalah.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FILENAME", audioCacheFilename);
        // Passed through unchanged, false when absent; the loader itself never acts on it.
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elratec.djopoakusalah.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
