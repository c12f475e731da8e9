/*
 * Keeps one current AudioCacheMap of audio items, downloads items into it through FileDownloader,
 * and reports every change as a local broadcast. Four inner receivers, registered in onCreate and
 * unregistered in onDestroy, turn the broadcasts of the downloader, saver, loader and updater
 * services back into cache state. Caches are handed to those helpers by file name through a static
 * registry (registerCache and getCache). Each started download adds one to foregroundCount and
 * puts the item in pendingDownloads; its end removes it and calls decrementForeground, which saves
 * unsaved changes and leaves the foreground once the count reaches zero. Saves and loads run one
 * file name at a time, tracked in savingFilename and loadingFilename.
 */
package com.elratec.djopoakusalah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 AudioCacheService downloads audio files into the current cache and keeps track of their status.
 Status changes, downloads, deletions and errors are sent as local broadcasts.
 Caches are registered by file name and are saved to and loaded from files by helper services.
 */


public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry of caches keyed by cache file name. registerCache creates it on first use as a
     * ConcurrentHashMap, and startSaving registers a cache here before it starts the saver with
     * only the name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Name of the file the current cache belongs to. download puts it in each request, and
     * FileDownloaderReceiver compares the name that comes back with it to decide whether a
     * broadcast is about the current cache.
     */
    String currentFilename = "";

    /**
     * Created once by getNotificationBuilder and reused, so the foreground notification and the
     * progress updates are built on the same builder and posted under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of showForegroundNotification calls not yet matched by decrementForeground; it is
     * clamped at zero when it falls below one.
     */
    private int foregroundCount;
    /**
     * Extra listener that statusBroadcaster calls, when set, after it has sent its broadcast.
     */
    private StatusListener statusListener;
    /**
     * Cleared when loadFile starts a load for the same name and after each save ends; if it holds
     * a name when a save ends, that file is loaded.
     */
    private String queuedFilename = "";

    /**
     * The four receivers stay null until onCreate registers them and become null again in
     * onDestroy, so a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in progress, or empty. startSaving drops a second request for this name,
     * and AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or empty. loadFile drops a second request for this name, and
     * the CANCELLED, FILE_NOT_FOUND and ERROR handlers act only for this name.
     */
    private String loadingFilename;

    /**
     * Set as the entryRemovedListener of each cache that becomes current. It turns the cache's
     * removal report into a DELETED broadcast, or into an ERROR broadcast whose message names the
     * path.
     */
    private final AudioCacheMap.EntryRemovedListener deleteCallback = new AudioCacheMap.EntryRemovedListener() {
        @Override
        public void onEntryRemoved(String item, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(item, path);
            } else {
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Replaced by setCurrentFile and switchToCache and set to null in onDestroy; the public
     * accessors below check for that null.
     */
    AudioCacheMap currentCache;
    /**
     * Updated on every status change and after every load; hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastChangedTime;
    /**
     * Only a confirmed save moves this forward, and then only to savingStartedTime, not to the
     * time the confirmation arrives.
     */
    private long lastSavedTime;
    /**
     * When the running save was started; a confirmed save counts as made at that time.
     */
    private long savingStartedTime;

    /**
     * Set as the statusListener of each cache that becomes current. It stamps the change time
     * first, which marks the cache as unsaved, then sends STATUS_CHANGE with the status enum name
     * and the item, and only then calls the optional statusListener.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public final void onStatusChanged(String item, CacheItem.CacheStatus status) {
            lastChangedTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FILE", item);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(item, status);
            }
        }
    };
    /**
     * Items whose download has been started or reported as running. The ArraySet is created on the
     * first add and set back to null when it empties, so null means none are pending.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Size passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Gives currentCache a value before onCreate runs; onCreate replaces it only if it is null or
     * EMPTY_CACHE, and attaches statusBroadcaster in either case.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    /**
     * Every call reuses the same notification id, so one notification stands for all running
     * downloads; the matching decrementForeground removes it when the count returns to zero.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles a download that finished for a cache other than the current one. It starts
     * AudioCacheUpdater as a foreground service with SET_DOWNLOADED, and the result comes back
     * through AudioCacheUpdaterReceiver. It does nothing if the cache name, item or path is null
     * or empty.
     */
    private void enqueueUpdate(String audioCacheFilename, String item, String destFile, Intent intent) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty() || item == null || item.isEmpty() || destFile == null || destFile.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent("com.elratec.djopoakusalah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader's extras, including the autoplay flag and pending intent, are copied
        // first, so the three puts below override any extras with the same keys.
        if (intent != null) {
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.elratec.djopoakusalah.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        updateIntent.putExtra("com.elratec.djopoakusalah.extra.KEY", item);
        updateIntent.putExtra("com.elratec.djopoakusalah.extra.PATH", destFile);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * A null cache removes the entry for the name, and a null or empty name is ignored. For
     * example, registerCache("a", null) removes the entry for "a".
     */
    public static void registerCache(String audioCacheFilename, AudioCacheMap audioCache) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (audioCache != null) {
                    audioCacheMaps.put(audioCacheFilename, audioCache);
                } else {
                    audioCacheMaps.remove(audioCacheFilename);
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences,
     * so "songs.cache" gives the key "notfound_songs.cache". apply writes the value in the
     * background, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + audioCacheFilename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only one save per name runs at a time. A request for another name replaces savingFilename,
     * so results of the earlier save are ignored from then on. The start time is taken before the
     * saver starts: with a save begun at t=100, a change at t=120 and SAVED at t=150,
     * lastSavedTime becomes 100, which is below 120, so the change still counts as unsaved.
     */
    private void startSaving(String audioCacheFilename, AudioCacheMap audioCache) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && audioCache != null) {
            if (!audioCacheFilename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(audioCacheFilename, audioCache);
                saveIntent.putExtra("com.elratec.djopoakusalah.extra.FILENAME", audioCacheFilename);
                savingFilename = audioCacheFilename;
                savingStartedTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for a name
     * with no entry.
     */
    public static AudioCacheMap getCache(String audioCacheFilename) {
        return (audioCacheFilename != null && audioCacheFilename.length() > 0 && audioCacheMaps != null) ? audioCacheMaps.get(audioCacheFilename) : null;
    }

    // Makes a cache loaded for merging the current one, merges the previous items into it,
    // then deletes its file and marks that file as not found.
    private boolean switchToCache(String audioCacheFilename) {
        boolean result = false;
        // Only a name that differs from currentFilename is switched to. If no cache is registered
        // under it, the method returns false and the LOADED handler broadcasts nothing.
        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && !audioCacheFilename.equals(currentFilename)) {
            AudioCacheMap loadedCache = getCache(audioCacheFilename);
            if (loadedCache != null) {
                if (loadedCache != null) {
                    loadedCache.entryRemovedListener = deleteCallback;
                    loadedCache.statusListener = statusBroadcaster;
                    // The merge is skipped when the loaded cache is already the current object or
                    // no current cache exists.
                    if (loadedCache != currentCache && currentCache != null) loadedCache.mergeFrom(currentCache);
                    currentCache = loadedCache;
                    // currentFilename is not changed, so the loaded cache is registered under the
                    // current name and its own entry is removed below. With current "main" and
                    // loaded "old", getCache("main") then returns the cache loaded from "old", and
                    // getCache("old") returns null.
                    registerCache(currentFilename, currentCache);
                }
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete runs in a FileDeleteTask whose callback ignores the outcome.
                File mergedFile = getFileStreamPath(audioCacheFilename);
                String oldFile = mergedFile.getAbsolutePath();
                if (mergedFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                        }
                    });
                    task.execute(oldFile);
                }
                // The name is marked as not found even when no file existed to delete.
                markNotFound(this, audioCacheFilename);
                if (audioCacheFilename != null && audioCacheFilename.length() > 0 && audioCacheMaps != null) {
                    audioCacheMaps.remove(audioCacheFilename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Called when the foreground count reaches zero and in onDestroy, so changes are saved at
     * those points without a save after every change.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as the DOWNLOADED and DELETED broadcasts, so a
     * receiver can read all three in the same way.
     */
    private void broadcastAlreadyInCache(String item, String destFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FROM_URI", item);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.TO_PATH", destFile);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The SAVED broadcast clears this, and only for changes made before that save was started.
     */
    private boolean hasUnsavedChanges() {
        // Before any change both times are 0, so a new service reports nothing to save; equal
        // times count as saved.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * The given name is always paired with currentCache, even if it differs from currentFilename;
     * SAVE_CACHE in onStartCommand falls back to currentFilename when no name is given.
     */
    final void saveCache(String audioCacheFilename) {
        startSaving(audioCacheFilename, currentCache);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" is the one onCreate creates on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastDownloaded(String item, String destFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FROM_URI", item);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.TO_PATH", destFile);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The set is dropped once it is empty, so the null check in isPending also covers the case
     * where nothing is pending.
     */
    private void removePending(String item) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(item);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /**
     * The clamp makes sure a later showForegroundNotification counts from one again. Unsaved
     * changes are saved before stopForeground(true), which also removes the notification.
     */
    private void decrementForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * If no cache is registered under the name, a new empty one is made current, registered and
     * loaded; the previous cache is not merged in that branch. When LOADED later arrives for this
     * name, the handler calls this again and takes the registered branch. There, with
     * loadCachedItems, the items of the current cache are merged into the registered cache unless
     * both are the same object.
     */
    final void setCurrentFile(String filename, boolean loadCachedItems) {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusBroadcaster;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            loadedCache.entryRemovedListener = deleteCallback;
            loadedCache.statusListener = statusBroadcaster;
            if (loadCachedItems && currentCache != null && loadedCache != currentCache) {
                loadedCache.mergeFrom(currentCache);
            }
            currentCache = loadedCache;
        }
        // currentFilename is set only after the cache has been chosen, so the comparisons above
        // still see the previous name.
        currentFilename = filename;
    }

    /**
     * Returns the text after the last '/', or after the last '\' if there is no '/'; null gives
     * "". For example, "/data/a/song.mp3" gives "song.mp3", "C:\x\b.ogg" gives "b.ogg", a bare
     * "song.mp3" is returned unchanged, and a trailing slash gives "".
     */
    static String getFileName(String path) {
        int index;
        String result = path == null ? "" : path;
        if (result != null) {
            index = result.lastIndexOf('/');
            if (index < 0) index = result.lastIndexOf('\\');
            if (index >= 0) result = result.substring(index + 1);
        }
        return result;
    }

    /**
     * Being a set, it holds each item once, so adding an item that download already added changes
     * nothing.
     */
    private void addPending(String item) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(item);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Creates the notification channel, makes sure a current cache exists, and then registers the
     * four receivers for their actions in the DEFAULT category. The channel is needed on Android O
     * and later before a notification can be posted on it. It has low importance and is hidden on
     * the lock screen, without badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusBroadcaster;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratec.djopoakusalah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elratec.djopoakusalah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elratec.djopoakusalah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elratec.djopoakusalah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elratec.djopoakusalah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratec.djopoakusalah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elratec.djopoakusalah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elratec.djopoakusalah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the name here means no earlier save can make startSaving drop a
                // request.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratec.djopoakusalah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elratec.djopoakusalah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elratec.djopoakusalah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elratec.djopoakusalah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elratec.djopoakusalah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elratec.djopoakusalah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elratec.djopoakusalah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered and the pending names cleared before saveIfChanged, so
        // its save is not blocked by an earlier name. The end of that save is no longer observed
        // here. The listeners are detached because the cache can stay in the static registry after
        // this service is gone.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.entryRemovedListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches the start action. START_NOT_STICKY asks the system not to recreate the
        // service after it is killed unless start requests are still waiting to be delivered.
        String action = intent.getAction();
        if (action.equals("com.elratec.djopoakusalah.AudioCache.action.START")) {
            String file = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
            // START makes the named file current and merges the current items into its cache if
            // one is already registered.
            if (file != null && file.length() > 0) setCurrentFile(file, true);
        } else if (action.equals("com.elratec.djopoakusalah.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
            // SAVE_CACHE falls back to the current file when no name is given. With
            // ONLY_IF_CHANGED, nothing is saved unless hasUnsavedChanges is true.
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                file = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elratec.djopoakusalah.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.elratec.djopoakusalah.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
            // LOAD_CACHE uses the same fallback, and loadFile ignores a name that is still empty.
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                file = currentFilename;
            }
            loadFile(file);
        } else if (action.equals("com.elratec.djopoakusalah.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elratec.djopoakusalah.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes overwrite, autoplay and the optional autoplay PendingIntent on to
            // download.
            String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elratec.djopoakusalah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elratec.djopoakusalah.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elratec.djopoakusalah.extra.AUTOPLAY_INTENT");
            download(item, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elratec.djopoakusalah.AudioCache.action.DELETE")) {
            String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.FROM_URI");
            // DELETE removes the cached file of the item through deleteCachedFile.
            deleteCachedFile(item);
        }
        return Service.START_NOT_STICKY;
    }

    final boolean isPending(String item) {
        return pendingDownloads != null && item != null && pendingDownloads.contains(item);
    }

    /**
     * Starts AudioCacheLoader as a plain service unless a load for the same name is already
     * running; a different name replaces loadingFilename. The LOADED handler checks
     * currentFilename rather than loadingFilename.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.elratec.djopoakusalah.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * Handles the saver's results, but only for the name in savingFilename. All three outcomes
     * clear it and load any queued file. Only SAVED moves lastSavedTime, so after a cancelled or
     * failed save the changes stay unsaved for the next saveIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
            } else if ("com.elratec.djopoakusalah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
                if (audioCacheFilename != null) {
                    if (audioCacheFilename.equals(savingFilename)) {
                        // Using the start time rather than now keeps changes made while the save
                        // was running marked as unsaved.
                        lastSavedTime = savingStartedTime;
                        broadcastCacheSaved(audioCacheFilename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.elratec.djopoakusalah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
                if (audioCacheFilename != null) {
                    if (audioCacheFilename.equals(savingFilename)) {
                        broadcastCancelled(audioCacheFilename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.elratec.djopoakusalah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
                if (audioCacheFilename != null) {
                    if (audioCacheFilename.equals(savingFilename)) {
                        // This error broadcast carries an empty FILE and no message.
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    final void broadcastLoaded(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCacheSaved(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String audioCacheFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FILENAME", audioCacheFilename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with an empty FILE and no message. Save, load and download failures that have no
     * message all use it.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the same ERROR action as broadcastError, but with the item and a message. Receivers
     * tell the two apart by their extras.
     */
    final void broadcastErrorMessage(String item, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FILE", item);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles the loader's results. LOADED with MERGE_AND_DELETE switches to the loaded cache
     * through switchToCache. A plain LOADED acts only for the current file name and does not check
     * loadingFilename. The other results act only for the name in loadingFilename, except the
     * merge variants.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
            } else if ("com.elratec.djopoakusalah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.djopoakusalah.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (switchToCache(audioCacheFilename)) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFilename);
                        }
                    } else if (audioCacheFilename.equals(currentFilename)) {
                        // If the registered cache is already current, no merge happens; otherwise
                        // the current items are merged into it and it becomes current.
                        setCurrentFile(audioCacheFilename, true);
                        if (audioCacheFilename.equals(queuedFilename)) queuedFilename = "";
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(audioCacheFilename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.elratec.djopoakusalah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
                if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                    broadcastCancelled(audioCacheFilename);
                    loadingFilename = "";
                }
            } else if ("com.elratec.djopoakusalah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.djopoakusalah.extra.MERGE_AND_DELETE", false);
                // When a merge file is missing, the name is only marked as not found; no error is
                // broadcast and loadingFilename stays as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, audioCacheFilename);
                } else {
                    if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.elratec.djopoakusalah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elratec.djopoakusalah.extra.MERGE_AND_DELETE", false);
                // ERROR for a merge load is ignored; only a failure of the load in progress clears
                // loadingFilename and is broadcast.
                if (!mergeAndDelete) {
                    if (audioCacheFilename != null && audioCacheFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    final void broadcastDeleted(String item, String destFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FROM_URI", item);
        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.TO_PATH", destFile);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles the results of enqueueUpdate for caches other than the current one. SAVED fires
     * autoplay if asked and always broadcasts DOWNLOADED. If the item is pending here, it is also
     * removed and one foreground request is released. CANCELLED and ERROR only release a pending
     * item and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
            } else if ("com.elratec.djopoakusalah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.KEY");
                if (item != null && item.length() > 0) {
                    String destFile = intent.getStringExtra("com.elratec.djopoakusalah.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elratec.djopoakusalah.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elratec.djopoakusalah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught, so autoplay is skipped without stopping the DOWNLOADED
                                // broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    if (isPending(item)) {
                        removePending(item);
                        broadcastDownloaded(item, destFile);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(item, destFile);
                    }
                }
            } else if ("com.elratec.djopoakusalah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.KEY");
                if (item != null && item.length() > 0) {
                    if (isPending(item)) {
                        removePending(item);
                        decrementForeground();
                    }
                }
            } else if ("com.elratec.djopoakusalah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.KEY");
                if (item != null && item.length() > 0) {
                    if (isPending(item)) {
                        removePending(item);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. currentCacheItem is true when the broadcast carries the
     * current file name. Otherwise a broadcast is acted on only if the current cache already holds
     * the item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.elratec.djopoakusalah.extra.AUDIO_CACHE_FILENAME");
            boolean currentCacheItem = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            // This is a separate if rather than part of the else-if chain below; since an intent
            // has one action, at most one branch runs.
            if ("com.elratec.djopoakusalah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (currentCacheItem || currentCache.hasItem(item)) {
                        String destFile = intent.getStringExtra("com.elratec.djopoakusalah.extra.TO_PATH");
                        currentCache.setStatus(item, CacheItem.CacheStatus.DOWNLOADING);
                        // The item is marked pending here without showForegroundNotification; the
                        // set ignores it if download already added it.
                        addPending(item);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.elratec.djopoakusalah.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.FROM_URI", item);
                        broadcastIntent.putExtra("com.elratec.djopoakusalah.extra.TO_PATH", destFile);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // Marks the item cached and DOWNLOADED, fires autoplay if asked, broadcasts
            // DOWNLOADED, and releases one foreground request if it was pending. For another
            // cache, the result is also passed to the updater. Both steps can run for the same
            // intent.
            if ("com.elratec.djopoakusalah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.FROM_URI");
                if (item != null) {
                    if (item.length() > 0) {
                        if (currentCacheItem || currentCache.hasItem(item)) {
                            String destFile = intent.getStringExtra("com.elratec.djopoakusalah.extra.TO_PATH");
                            currentCache.setCached(item, true);
                            currentCache.setStatus(item, CacheItem.CacheStatus.DOWNLOADED);
                            boolean autoplay = intent.getBooleanExtra("com.elratec.djopoakusalah.extra.AUTOPLAY", false);
                            if (autoplay) {
                                PendingIntent autoplayIntent = intent.getParcelableExtra("com.elratec.djopoakusalah.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException ce) {
                                    }
                                }
                            }
                            // Read before removePending, because removePending clears the
                            // membership that isPending checks.
                            boolean wasPending = (currentCacheItem || isPending(item));
                            removePending(item);
                            broadcastDownloaded(item, destFile);
                            if (wasPending) decrementForeground();
                        }
                        if (!currentCacheItem) {
                            String destFile = intent.getStringExtra("com.elratec.djopoakusalah.extra.TO_PATH");
                            enqueueUpdate(audioCacheFilename, item, destFile, intent);
                        }
                    }
                }
            } else if ("com.elratec.djopoakusalah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows the file name and byte progress on the shared notification; posting under
                // the foreground id replaces the notification that is already shown. Missing byte
                // extras default to 0, and the values are narrowed to int. For example, 1,500,000
                // of 3,000,000 bytes gives a bar at half.
                String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (currentCacheItem || currentCache.hasItem(item)) {
                        long progressBytes = intent.getLongExtra("com.elratec.djopoakusalah.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.elratec.djopoakusalah.extra.TOTAL_BYTES", 0);
                        CharSequence contentText = "";
                        String destFile = intent.getStringExtra("com.elratec.djopoakusalah.extra.TO_PATH");
                        if (destFile != null) {
                            contentText = getFileName(destFile);
                        }
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        notificationBuilder
                                .setContentText(contentText)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elratec.djopoakusalah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (currentCacheItem || currentCache.hasItem(item)) {
                        // Setting CANCELLED reaches listeners only through the STATUS_CHANGE
                        // broadcast from statusBroadcaster; no other broadcast is sent here.
                        currentCache.setStatus(item, CacheItem.CacheStatus.CANCELLED);
                        if (currentCacheItem || isPending(item)) {
                            removePending(item);
                            decrementForeground();
                        }
                    }
                }
            } else if ("com.elratec.djopoakusalah.FileDownloader.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.elratec.djopoakusalah.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (currentCacheItem || currentCache.hasItem(item)) {
                        // Sends the downloader's message with the item when there is one;
                        // otherwise it sends the bare error broadcast.
                        currentCache.setStatus(item, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.elratec.djopoakusalah.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(item, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (currentCacheItem || isPending(item)) {
                            removePending(item);
                            decrementForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * The accessors from here on check currentCache, which is null after onDestroy, and then
     * return false, an empty string or CacheItem.empty().
     */
    public final boolean isItemCached(String item) {
        return currentCache != null ? currentCache.isCached(item) : false;
    }

    public final boolean hasItem(String item) {
        return currentCache != null ? currentCache.hasItem(item) : false;
    }

    /**
     * Acts only while NetworkChecker.isAvailable() reports true, and returns true whenever the
     * item was cached, even if the delete is still running or the path is empty. If the file is
     * already missing, the item is reset to uncached and READY right away without a DELETED
     * broadcast. Otherwise a FileDeleteTask deletes it, and its callback resets the item and
     * broadcasts DELETED, or broadcasts an error naming the path.
     */
    public final boolean deleteCachedFile(final String item) {
        boolean result = false;
        if (currentCache != null && item != null && item.length() > 0 && NetworkChecker.isAvailable()) {
            if (currentCache.isCached(item)) {
                final String destFile = currentCache.getPath(item);
                // The task may finish after onDestroy has cleared currentCache.
                final AudioCacheMap cache = currentCache;
                if (destFile != null && destFile.length() > 0) {
                    File file = new File(destFile);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cache.setCached(item, false);
                                    cache.setStatus(item, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(item, destFile);
                                } else {
                                    broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, destFile));
                                }
                            }
                        });
                        task.execute(destFile);
                    } else {
                        currentCache.setCached(item, false);
                        currentCache.setStatus(item, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    public final void setItemPinned(String item, boolean flag) {
        // Sets the cached flag of the item through setCached.
        if (currentCache != null) currentCache.setCached(item, flag);
    }

    public final void setItemProgress(String item, int progress) {
        if (currentCache != null) currentCache.setProgress(item, progress);
    }

    public final String getItemPath(String item) {
        return currentCache != null ? currentCache.getPath(item) : "";
    }

    public final CacheItem getCacheItem(String item) {
        // Returns CacheItem.empty() rather than null once there is no current cache.
        return currentCache != null ? currentCache.getItem(item) : CacheItem.empty();
    }

    public final void setItemStatus(String item, CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.setStatus(item, status);
    }

    public final void setItemProgressStatus(String item, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.setProgressAndStatus(item, progress, status);
    }

    public final String getItemFileName(String item) {
        return currentCache != null ? currentCache.getFileName(item) : "";
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Returns true when the item is already pending, already cached, or a download was started. A
     * foreground request is made only when a download is started, so each one is matched by one
     * decrement when that download ends.
     */
    public final boolean download(String item, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checking pending first means a repeated request starts no second download and no second
        // foreground request.
        if (isPending(item)) {
            return true;
        }
        if (currentCache != null && item != null && item.length() > 0) {
            // A cached item whose file still exists is set to READY and announced as already in
            // the cache. If the flag is set but the file is gone, the code falls through to a new
            // download.
            if (!overwrite && currentCache.isCached(item)) {
                String destFile = currentCache.getPath(item);
                File existing = new File(destFile);
                if (existing.exists()) {
                    currentCache.setStatus(item, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(item, destFile);
                    return true;
                }
            }
            // Without a network, the method returns false and changes no state.
            if (NetworkChecker.isAvailable()) {
                currentCache.setStatus(item, CacheItem.CacheStatus.QUEUED);
                // mkdirs returns false when the directory already exists; that result is not
                // checked.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                // The new path is stored in the cache before the intent is built, so TO_PATH reads
                // back the stored value.
                String destFile = currentCache.createPath(item);
                currentCache.setPath(item, destFile);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.elratec.djopoakusalah.extra.FROM_URI", item);
                downloadIntent.putExtra("com.elratec.djopoakusalah.extra.TO_PATH", currentCache.getPath(item));
                downloadIntent.putExtra("com.elratec.djopoakusalah.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.elratec.djopoakusalah.extra.AUTOPLAY", autoplay);
                // Sending the current file name lets FileDownloaderReceiver treat the results as
                // belonging to the current cache, and send them to the updater if the current file
                // changes in the meantime.
                downloadIntent.putExtra("com.elratec.djopoakusalah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.elratec.djopoakusalah.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) downloadIntent.putExtra("com.elratec.djopoakusalah.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached check above is skipped.
                downloadIntent.putExtra("com.elratec.djopoakusalah.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.elratec.djopoakusalah.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground notification goes up before the downloader starts, and the item
                // is added to pending right after, so isPending is true from then until the end of
                // the download.
                showForegroundNotification(notification);
                startService(downloadIntent);
                addPending(item);
                return true;
            }
        }
        return false;
    }

    public final boolean enqueueDownload(String item) {
        // Downloads without overwriting a cached file and without autoplay.
        return download(item, false, false, null);
    }
}
