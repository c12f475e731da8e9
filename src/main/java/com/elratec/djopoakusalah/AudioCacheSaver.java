package com.elratec.djopoakusalah;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 Writes the cache registered under FILENAME (AudioCacheService.registerCache) to the app's private
 file of that name and reports SAVED or ERROR as a local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses the same id and notification.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they work, since both are
     * started with startForegroundService. The "audio_cache" channel is AudioCacheService's.
     */
    static Notification savingNotification(Service service) {
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService has to call startForeground soon after it
        // starts, or the system ends the app.
        startForeground(NOTIFICATION_ID, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
        // ERROR is also reported when nothing is registered under the name, and then no file is
        // written.
        String result = "ERROR";
        AudioCacheMap audioCache = AudioCacheService.getCache(audioCacheFilename);
        if (audioCache != null) {
            try {
                // writeFile snapshots the map under its lock, so the service may keep changing the
                // map while this runs.
                audioCache.writeFile(this, audioCacheFilename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.elratec.djopoakusalah.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FILENAME", audioCacheFilename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
